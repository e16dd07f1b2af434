// Stand-in for the host application: the content tree of the web site, made of the entities of
// the tree's models (such as Page and Resource), each with its tree path in the field "path".
package ch.tocco.nice2.dms.tree;

import ch.tocco.nice2.persist.Context;
import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.model.EntityModel;

import java.util.List;

public class ContentTreeService {
    public static final String PATH_FIELD = "path";

    private final Context context;
    private final List<String> modelNames;

    public ContentTreeService(Context context, String... modelNames) {
        this.context = context;
        this.modelNames = List.of(modelNames);
    }

    /** The node of the entity at this path. */
    public ContentTreeNode getContentTreeNode(String path) {
        try {
            for (String modelName : modelNames) {
                if (!context.getEntityManager(modelName).select(PATH_FIELD, path).isEmpty()) {
                    return new ContentTreeNode(path);
                }
            }
        } catch (PersistException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("No content tree node at " + path);
    }

    public ContentTreeNode getContentTreeNode(Entity entity) throws PersistException {
        return new ContentTreeNode(entity.getString(PATH_FIELD));
    }

    public boolean supportsEntityModel(EntityModel model) {
        return modelNames.contains(model.getName());
    }
}
