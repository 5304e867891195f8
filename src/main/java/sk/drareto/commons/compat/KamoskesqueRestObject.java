/*
 * Minimal contract for server replies: a success flag and an error text.
 */
package sk.drareto.commons.compat;

public interface KamoskesqueRestObject
{
    public boolean isSuccessful();
    public String getError();
}
