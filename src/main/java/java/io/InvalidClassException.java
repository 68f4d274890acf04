package java.io;

/**
 * Thrown if a problem is found with a given class.
 * 
 */
public class InvalidClassException extends ObjectStreamException {

    private static final long serialVersionUID = -4333316296251054416L;

    /**
     * Name of the invalid class.
     * 
     * @serial
     */
    public String classname;

    /**
     * Create a new <code>InvalidClassException</code> with the given detail
     * message.
     * 
     * @param m the detail message
     */
    public InvalidClassException(String m) {
        super(m);
    }

    /**
     * Constructs an <code>InvalidClassException</code> object with the class
     * name of the invalid class and a message describing the error.
     * 
     * @param className The class name of the invalid object.
     * @param s Message provided with exception.
     */
    public InvalidClassException(String className, String s) {

        super(s);
        classname = className;
    }

    /**
     * Produce the message, prefixed with the name of the invalid class if one
     * was given.
     */
    public String getMessage() {

        // Without a class name, the plain message is returned.
        if (classname == null) {
            return super.getMessage();
        }

        // Example: classname "Foo" with the message "bad" gives "Foo; bad".
        return (new StringBuffer()).append(classname).append("; ").append(
                super.getMessage()).toString();
    }
}
