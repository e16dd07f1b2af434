// Stand-in for the host application: the environment the application runs in.
package ch.tocco.nice2.boot;

public enum RunEnv {
    DEVELOPMENT, TEST, PRODUCTION
}
