/*
 * Feeds a list view with tracked objects, one row per object, showing name, info, speed, time of
 * the last point and an icon chosen from object type, engine value and how long ago the last point
 * arrived. A name filter builds a filtered list that the row methods read. Selections are kept in
 * checkBoxStates by each object's place in the full list, so checks survive a change of filter.
 * Selection and visibility changes redraw rows through notifyDataSetChanged, and the selected
 * objects can be read back from the full list or from the visible rows only.
 */
package rs.seltevo.tracking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TrackObjectsAdapter extends BaseAdapter implements Filterable 
{
    private Filter voziloFilter;

    Context context;
    ArrayList<TrackObject> trackObjects;
    ArrayList<TrackObject> filter_trackObjects;
    /**
     * One entry per object of the full list, sized once at construction, so this array relies on
     * that list keeping its size.
     */
    boolean[] checkBoxStates;
    /**
     * Sized to the filtered list: publishResults replaces it with a fresh all-false array, and the
     * select-all and read-back methods use its length as the number of filtered rows.
     */
    boolean[] filter_checkBoxStates;
    ArrayList<TrackObject> origLista_trackObjects; 
    ArrayList<TrackObject> filterLista_trackObjects; 
    /**
     * When false, getView hides every checkbox; when true, it shows only those of objects that
     * have a last point.
     */
    boolean checkboxVisible= false;
    /**
     * Parses TrackPoint timestamps in getView; the time of day follows the single space in this
     * pattern.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * All list fields start as the same list object, so until a filter publishes its result,
     * filtered rows and full-list rows line up index for index.
     */
    public TrackObjectsAdapter(Context context, ArrayList<TrackObject> trackObjects) 
    {
        this.context = context;
        this.trackObjects = trackObjects;
        filter_trackObjects=trackObjects;
        checkBoxStates = new boolean[trackObjects.size()];
        origLista_trackObjects=trackObjects;
        filter_checkBoxStates = new boolean[trackObjects.size()];
        filterLista_trackObjects=trackObjects;
    }

    public int getCount() 
    {
        // This is the filtered list, which is the full list until a filter publishes its result.
        return filter_trackObjects.size();
    }

    public Object getItem(int position) 
    {
        return filter_trackObjects.get(position);
    }

    public long getItemId(int position) 
    {
        return 0;
    }

    /**
     * Rows are recycled, so any widget not set on a path through this method keeps what that row
     * showed before; for example, a type other than Vehicles or Persons with no last point leaves
     * image, speed and time text untouched.
     */
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
        final ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row inflates the layout and caches its widgets in its tag; a recycled row takes
        // them back from the tag and skips the lookups.
        if (convertView == null) 
        {
            convertView = inflater.inflate(R.layout.track_object_row3, null);
            holder = new ViewHolder();
            holder.trackObjectImage = (ImageView)convertView.findViewById(R.id.imageView1);
            holder.trackObjectName = (TextView)convertView.findViewById(R.id.textView1);
            holder.trackObjectInfo = (TextView)convertView.findViewById(R.id.textView2);
            holder.trackObjectSpeed = (TextView)convertView.findViewById(R.id.textView4);
            holder.lastMessage = (TextView)convertView.findViewById(R.id.textView3);
            holder.selectedCheckBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
            convertView.setTag(holder);
        } 
        else 
        {
            holder = (ViewHolder)convertView.getTag();
        }
        
        TrackObject t = filter_trackObjects.get(position);
        
        holder.trackObjectName.setText(t.trackObjectName);
        System.out.println("holderimeVozila"+t.trackObjectName);
        // Vehicles show their info text; other types show the battery voltage of the last point,
        // or keep the old text when there is no point.
        if (t.trackObjectType.equalsIgnoreCase("Vehicles")){
        	holder.trackObjectInfo.setText(t.trackObjectInfo);
        	
        }
        else{
        	if (t.lastPoint!=null){
        		holder.trackObjectInfo.setText("Battery: "+t.lastPoint.powerSupplyVoltage);
        	}
        	
        }
     
        if (t.lastPoint != null)
        {
        	// Engine 0 gives the red icon and 1 the green one; any other value leaves the icon as
        	// it was.
        	if (t.lastPoint.engine == 0 && t.trackObjectType.equalsIgnoreCase("Vehicles")){
            	holder.trackObjectImage.setImageResource(R.drawable.red48);
            }
            else if (t.lastPoint.engine == 1 && t.trackObjectType.equalsIgnoreCase("Vehicles")){
            	holder.trackObjectImage.setImageResource(R.drawable.green48);
            }
            holder.trackObjectSpeed.setText( Integer.toString(t.lastPoint.speed)+" kmph" );
            /*
             *
             * Poredim po datumu i satu sa trenutnim, na osnovu toga pokazujem da li postoji za trenutki odan
             */
            Date trenutniDatumIvreme = new Date();
            // Stays the message time if parsing fails; the -1 fields then never match today, so
            // the full timestamp is shown.
            Date datumIvremePoruke = new Date(1970, 1, 1);
            long danPoruke=-1;
            int mesecPoruke=-1;
            int godinaPoruke=-1;
            
            try {
				datumIvremePoruke= format.parse(t.lastPoint.Timestamp);
				danPoruke=datumIvremePoruke.getDate();
				mesecPoruke=datumIvremePoruke.getMonth();
				godinaPoruke=datumIvremePoruke.getYear();
			} catch (ParseException e) {
				e.printStackTrace();
			}
            
			// Worked example: a gap of 3,725,000 ms gives 5 seconds, 2 minutes, 1 hour and 0 days,
			// since each unit is taken modulo the next larger one while the day count is not
			// wrapped.
			long razlika = trenutniDatumIvreme.getTime() - datumIvremePoruke.getTime();
			long razlika_sekundi = razlika / 1000 % 60;
			long razlika_minuta = razlika / (60 * 1000) % 60;
			long razlika_sati = razlika / (60 * 60 * 1000) % 24;
			long razlika_dana = razlika / (24 * 60 * 60 * 1000);
			
			System.out.println(razlika_dana + " days, ");
		    System.out.println(razlika_sati + " hours, ");
		    System.out.println(razlika_minuta + " minutes, ");
		    System.out.println(razlika_sekundi + " seconds.");
            
		    // Day of month, month and year must all match the current date for the row to show
		    // only the time, taken after the space in the timestamp.
		    if (danPoruke==trenutniDatumIvreme.getDate() && mesecPoruke==trenutniDatumIvreme.getMonth() && godinaPoruke==trenutniDatumIvreme.getYear() ){
		    	//ako je ovo usao u ovaj if to znaci da je poruka od danas
		    	//treba mi samo provera po vremenu
		    	System.out.println("prikazujem samo hh:mm:ss");
		    	holder.lastMessage.setText( t.lastPoint.Timestamp.split(" ")[1] );
		    }
		    else {
		    	System.out.println("prikazujem datum i vreme");
		    	holder.lastMessage.setText( t.lastPoint.Timestamp );
		    	// A Persons point from another day turns gray here, but the age check below can
		    	// still replace the icon: a point from 23:30 seen at 00:10 next day has 0 days and
		    	// 40 minutes, so it turns green.
		    	if (t.trackObjectType.equalsIgnoreCase("Persons")){
		    		holder.trackObjectImage.setImageResource(R.drawable.phonegrayv3b);
		    	}
            }
            
			// Only gaps under a day change the Persons icon: one hour or more gives red, less
			// gives green, so the 1 hour 2 minute gap above turns red; hours are already below 24
			// after the modulo.
			if (razlika_dana==0){
				if( razlika_sati >=1 && razlika_sati <= 24 ){
            		if (t.trackObjectType.equalsIgnoreCase("Persons")){
            			System.out.println("bojim ga u CRVENO");
            			holder.trackObjectImage.setImageResource(R.drawable.phoneredv3);
            		}
            		
            	}
            	else if (razlika_sati==0 && razlika_minuta <=59){
            		if (t.trackObjectType.equalsIgnoreCase("Persons")){
            			System.out.println("bojim ga u ZELENO");
            			holder.trackObjectImage.setImageResource(R.drawable.phonegreenv3);
            		}
            	
            	}
			}
        }
     // ako last point ne postoji ....
        else 
        {
        	// Without a last point, Vehicles rows get the gray car and "none" texts, and Persons
        	// rows the gray phone; the checkbox is set hidden again below for both.
        	if (t.trackObjectType.equalsIgnoreCase("Vehicles")){
        		holder.trackObjectImage.setImageResource(R.drawable.car_gray_2_32);
        		holder.trackObjectSpeed.setText( "none" );
        		holder.lastMessage.setText( "none" );
        		holder.selectedCheckBox.setVisibility(View.GONE);
        	}
            else if (t.trackObjectType.equalsIgnoreCase("Persons")){
            	holder.trackObjectImage.setImageResource(R.drawable.phonegrayv3b);
            	holder.trackObjectInfo.setText( "" );
            	holder.trackObjectSpeed.setText( "none" );
            	holder.lastMessage.setText( "none" );
            }
        	
            
        }

        // Matches the select-all method, which also skips objects without a last point.
        if (checkboxVisible && (t.lastPoint != null)) holder.selectedCheckBox.setVisibility(View.VISIBLE);
        else  holder.selectedCheckBox.setVisibility(View.GONE);
        
        // checkBoxStates is indexed by the object's place in the full list, so a check stays with
        // its object when the filter changes the rows.
        final int index = trackObjects.indexOf(t);
        // indexOf finds the object in the full list; filtered rows are taken from that list in
        // performFiltering, so a match exists.
        holder.selectedCheckBox.setChecked( checkBoxStates[index]);
        // The listener captures this row's full-list index, so a click changes the entry of the
        // object shown, whatever filtered position it has.
        holder.selectedCheckBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
            	
                if ( ((CheckBox)v).isChecked() )
                {
                    checkBoxStates[index] = true;
                    filter_checkBoxStates[position]=true;
                }
                else {
                	checkBoxStates[index] = false;
                	
                }
                	
                
                
            	filter_checkBoxStates[position]=false;
            }
        });
        
        return convertView;
    }

    
    ///////////////////////////////////////////////////////////////
    //  toggleCheckBoxVisibility()
    ///////////////////////////////////////////////////////////////
    public void  toggleCheckBoxVisibility( boolean visibility )
    {
        checkboxVisible = visibility;
        // Redraws rows so getView applies the new visibility.
        notifyDataSetChanged();
    }
    
    
    
    ///////////////////////////////////////////////////////////////
    //  toggleSelectedTrackObjects()
    ///////////////////////////////////////////////////////////////
    public void  toggleSelectedTrackObjects( boolean selected )
    {
    	System.out.println("filter lista je "+filterLista_trackObjects.size());
    	System.out.println("original lista je "+origLista_trackObjects.size());
    	// The constructor points filterLista_trackObjects at the same list as trackObjects; the
    	// first branch walks checkBoxStates by full-list index, the second walks the filtered rows
    	// and maps each to its full-list index.
    	if (filterLista_trackObjects.size()==0) {
    		  System.out.println("nisam kucao nista");
    		  for( int i=0; i < checkBoxStates.length ; ++i )
    		  {
    			  System.out.println("checkBoxStates.length je "+checkBoxStates.length);
    			  // Objects without a last point keep their state, since their checkboxes are
    			  // hidden.
    			  if (trackObjects.get(i).lastPoint != null) checkBoxStates[i] = selected;    			      
    		  }
    	        notifyDataSetChanged();
    	}
    	
    	else {
    		System.out.println("kucao sam nesto");
    		
    		
    		// Index i is a position in the filtered list; its object's place in the full list is
    		// written in checkBoxStates.
    		for( int i=0; i < filter_checkBoxStates.length ; ++i )
    		{	
    			if (filter_trackObjects.get(i).lastPoint != null) checkBoxStates[trackObjects.indexOf(filter_trackObjects.get(i))]=selected;
    		}
    	 notifyDataSetChanged();
    	}
    	
    }
       
    /**
     * Takes a row of the filtered list and swaps it for the object's full-list index before
     * flipping that entry, then redraws so the checkbox shows the new state.
     */
    public void  toggleSelectedTrackObjects( int position )
    {
    	System.out.println("idem dalje2");
    	// Flips the entry of the object at this row of the filtered list.
    	position = trackObjects.indexOf(filter_trackObjects.get(position));
    	checkBoxStates[position] = !checkBoxStates[position];
        System.out.println("checkboxstates je TRUE namestam"+checkBoxStates[position]);
        notifyDataSetChanged();
    }
    
    
    ///////////////////////////////////////////////////////////////
    //  getSelectedTrackObjects()
    ///////////////////////////////////////////////////////////////
    public ArrayList<TrackObject> getSelectedTrackObjects()
    {
    	System.out.println("usao u adapter metodu da mi vrati sva izabrana vozila");
    	// Both branches return a new list in list order; the second holds only checked objects
    	// among the current filtered rows, so checks on rows hidden by the filter are left out.
    	if (filterLista_trackObjects.size()==0){
    	    System.out.println("nista kucano nije");
    		ArrayList<TrackObject> selectedTrackObjects = new ArrayList<TrackObject>();              
       
		        for( int i=0; i < checkBoxStates.length ; ++i )
		        {
		        
		            if (checkBoxStates[i] == true) selectedTrackObjects.add(trackObjects.get(i));   
		        }
		        
		    return selectedTrackObjects;
    	}
    	else {
    		  System.out.println("kucao sam");
    		  ArrayList<TrackObject> selectedTrackObjects = new ArrayList<TrackObject>();              
              for( int i=0; i < filter_checkBoxStates.length ; ++i )
              {
                  if (checkBoxStates[trackObjects.indexOf(filter_trackObjects.get(i))] == true) selectedTrackObjects.add(filter_trackObjects.get(i));   
              }
              return selectedTrackObjects;
    	}
    		 
    }
    
    /**
     * Caches one row's widgets in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder 
    {
    	ImageView trackObjectImage;
    	TextView trackObjectName;
    	TextView trackObjectType;
    	TextView trackObjectInfo;
    	TextView trackObjectSpeed;
    	TextView lastMessage;
    	CheckBox selectedCheckBox;
    }
    //////////////////////////FILTER/////////////////////
    public Filter getFilter()
    {
        // Created on the first call; later calls return the same filter.
        if(voziloFilter== null)
        {
        	voziloFilter=new VoziloFilter();
        }

        return voziloFilter;
    }
    
    private class VoziloFilter extends Filter {

	    /**
	     * Runs on a worker thread under Android's Filter and matches names by substring,
	     * upper-casing both sides to ignore case; "ab" matches "Cab 1", and an empty constraint
	     * matches every object; constraint must not be null, as toString is called on it.
	     */
	    @Override
	    protected FilterResults performFiltering(CharSequence constraint) {
	    	
	    	System.out.println("usao u getFilter metodu");
	        FilterResults results = new FilterResults();
	        String filterString= constraint.toString().toUpperCase();
	        
	        final ArrayList<TrackObject> list = trackObjects;

	        int count = list.size();
	        final ArrayList<TrackObject> nlist = new ArrayList<TrackObject>(count);

	        // Walks the full list rather than the current filtered one, so each new constraint
	        // filters from scratch.
	        for (TrackObject vozilo : trackObjects) {
            	System.out.println("kucao sam "+constraint);
	        	if (vozilo.trackObjectName.toUpperCase().contains(filterString)){
            		nlist.add(vozilo);
            	}
	        	
	        }
	        
	        // count decides in publishResults whether the views are invalidated or redrawn.
	        results.values = nlist;
	        results.count = nlist.size();
	        
	        return results;
	    }

	    @Override

	    protected void publishResults(CharSequence constraint, FilterResults results) {
	    	System.out.println("prikazujem rezultate");
	    	// The new result, empty when nothing matches, is also stored in AppModel. The filter
	    	// checkbox states start again all unchecked, sized to the new list.
	    	filter_trackObjects = (ArrayList<TrackObject>) results.values;
	    	AppModel.filter_trackObjects=filter_trackObjects;
	    	filter_checkBoxStates=new boolean[filter_trackObjects.size()];
	    	// With no matches the views are invalidated.
	    	if (results.count == 0) {
	    		System.out.println("prikazujem rezultate 0");
	    		notifyDataSetInvalidated();
	    	}
	    	else{
	    		
	    		System.out.println("prikazujem rezultate ELSE");
	    		System.out.println("rezultati su "+filter_trackObjects);
	    		notifyDataSetChanged();
	    		}
	    }
	   
	}


    
}
