/*
 * Declares the three member queries that Field implements.
 */
package java.lang.reflect;

public interface Member
{
    public Class getDeclaringClass();
    public int getModifiers();
    public String getName();
}
