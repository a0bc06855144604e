// Stand-in for JSR-75 ContactList (the phone's contact store), which no registry serves.
package javax.microedition.pim;

public interface ContactList extends PIMList
{
}
