/*
 * Plain holder pairing a numeric group id with its name, without behaviour.
 */
package rs.seltevo.tracking;

public class Group {

    public int groupId;
    public String groupName;

}
