// Stand-in for the host application: a resource over a file or folder on disk.
package ch.raffael.hiveapp.vfs;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class Resource {
    private final File file;

    public Resource(File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isContainer() {
        return file.isDirectory();
    }

    public URI toURI() throws URISyntaxException {
        return file.getAbsoluteFile().toURI();
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
