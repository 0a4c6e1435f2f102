// Stand-in of the hosting platform: a logger; warnings and errors go to stderr, info is dropped.
package kd.bos.logging;

public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String message) {
    }

    public void warn(String message) {
        warn(message, null);
    }

    public void warn(String message, Throwable e) {
        print("WARN", message, e);
    }

    public void error(String message) {
        error(message, null);
    }

    public void error(String message, Throwable e) {
        print("ERROR", message, e);
    }

    private void print(String level, String message, Throwable e) {
        System.err.println(level + " " + name + ": " + message + (e == null ? "" : " (" + e + ")"));
    }
}
