/*
 * Holds one tracked device's ids and descriptive text as parsed from the service, plus its group
 * and latest point; GetInfo builds a summary with type, name and info each on its own line.
 */
package rs.seltevo.tracking;

public class TrackObject
{
	public int deviceId;
	public int trackObjectId;
	public String trackObjectType;
	public String trackObjectName;
	public String trackObjectInfo;
	
	public Group group;	
	public TrackPoint lastPoint;
	
	public String GetInfo() {
		String res;
		
		res = "";
		
		res += "\n" + "Type:      " + trackObjectType;
        res += "\n" + "Name:      " + trackObjectName;
        res += "\n" + "Info:      " + trackObjectInfo;
        
        return res;
	}
	
	@Override
	public String toString() {
		
		return super.toString();
	}
}
