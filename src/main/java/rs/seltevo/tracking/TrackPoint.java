/*
 * Holds one reported point of a tracked object: its time as text, position, speed, engine,
 * odometer, RPM and fuel readings, driver, vehicle id and supply voltage.
 */
package rs.seltevo.tracking;

public class TrackPoint 
{

	public String Timestamp;
	public TrackObject TrackObject;
    public int lat;
    public int lon;
    public int alt;
    public int azimuth;
    public int speed;
    public int direction;
    public String address = "";
    public int engine;
    public int odometer;
    public int rpm;
    public int fuel;
    public String driver;
    public int vehicle_id;
    public float powerSupplyVoltage;
    
    /**
     * Builds multi-line text with one labelled field per line; azimuth, direction and
     * powerSupplyVoltage are left out.
     */
    public String GetInfo()
    {
    	String ret = "Timestamp: "+ Timestamp + "\n" + "lat:       " + lat + "\n" + "lon:       " + lon + "\n" + "alt:       " + alt +
    	"\n" + "speed:     " + speed + "\n" + "address:   "+ address + "\n" + "engine:    "+ engine + "\n" + "odometer:  "+ odometer
        + "\n" + "RPM:       "+ rpm + "\n" + "fuel:      "+ fuel + "\n" + "driver:    "+ driver+ "\n" + "vehicle_id:    "+ vehicle_id;
    			
    	return ret;
    
    }
    
}
