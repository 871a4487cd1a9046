/*
 * Lets the user pick a vehicle in three list steps (make, then model year, then model) and shows
 * the chosen model's details before returning its key. listFlag holds the current step: item taps
 * record the choice and advance it, while the back key and the reject button step it down. Each
 * step that needs server data starts a GetListTask. That task fetches JSON off the UI thread,
 * flattens it with buildListJSON, and in onPostExecute fills the shared list according to listFlag
 * before updateListView rebinds the ListView. The select button hands model_pk back through the
 * result intent and through a static field of UserRegistrationActivity.
 */
package com.quadetor.quadetor_release_beta;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleSelectorActivity extends Activity {
	
	private ListView listView;
	/**
	 * Step counter. The four constants below are consecutive so that onBackPressed can step back
	 * by decrementing, and it reaches -1 only from the make list.
	 */
	int listFlag = MAKE_LIST_STATE;
	static final int MAKE_LIST_STATE = 0;
	static final int YEAR_LIST_STATE = 1;
	static final int SELECTING_CAR_STATE = 2;
	static final int CAR_SELECTED_STATE = 3;
	/**
	 * Rows for the ListView as (key, label) pairs, shared by the fetch task, makeYearList and the
	 * adapter. makeYearList refills this same object, so an adapter already built on it shows the
	 * years after notifyDataSetChanged.
	 */
	ArrayList<Pair<Integer, String>> list = new ArrayList<Pair<Integer, String>>();
	String make_str = "";
	String modelYear = "";
	/**
	 * make_pk comes from the tapped row position and model_pk from the model row's server key;
	 * each stays null until its row is tapped.
	 */
	Integer make_pk, model_pk;
	static final String MAKE_LIST_URL = "http://api.example/make_list/";
	
	/**
	 * Rebuilt from make_pk and modelYear whenever the model list is fetched, and reset to the base
	 * path in onBackPressed.
	 */
	static String CAR_INFO_URL    = "http://api.example/brand/";
	static String SELECTED_CAR_URL = "http://api.example/tank/vehicle_json/";
	
	private class GetListTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strings) {
			return (getJSONString(strings[0]));
		}

		@Override
		protected void onPostExecute(String django_json_response) {
			if (django_json_response != null)
			{
				
				list.clear();
				String item;
				Integer pk = 0;
				int test;
				// A body that is not a JSON array, including the string "error", yields an empty
				// array and so no rows.
				JSONArray listJSON = buildListJSON(django_json_response);
								
				Pair<Integer, String> object;
				
				switch (listFlag)
				{
				case MAKE_LIST_STATE:
					textBox.setText("Please Select Your Vehicle");
					rejectBtn.setVisibility(View.GONE);
					list.toString(); // returns array contents
					try {
			    		test = 0;
				
				   		while(test < listJSON.length()){
				        	item = listJSON.getJSONObject(test).get("vehicle_make").toString();
				        	// Every make row gets key 0, because the make's key is later taken
				        	// from the row position instead.
				        	object = new Pair<Integer, String>(pk, item);
				        	list.add(object);
				        	test = test + 1;
				        }
					
				    } catch (JSONException e) {
				    	Log.e("MA", "JSON Error on make list");
				    	textBox.setText("JSON Error on Response");
				    	return;
				    }
    
					 break;
				// Only the first object is read. No rows are added after the clear above, so the
				// ListView ends up empty and the details appear in textBox.
				case CAR_SELECTED_STATE:
					textBox.setVisibility(View.GONE);
					rejectBtn.setVisibility(View.VISIBLE);
					rejectBtn.setText("Change Selection");
					textBox.setVisibility(View.VISIBLE);
					selectBtn.setVisibility(View.VISIBLE);
    	
					try {
						String details = "\n \n" + 
										"Manufacturer: " + make_str + 
										"\nModel: " + listJSON.getJSONObject(0).getString("vehicle_model").toString()+
				                        "\nTransmission: " + listJSON.getJSONObject(0).getString("transmission").toString()+
				                        "\nEngine: " + listJSON.getJSONObject(0).getString("displacement").toString()+"Liters"+
				                        "\nCylinders: " + listJSON.getJSONObject(0).getString("cylinders").toString()+
				                        "\nDriveline: " + listJSON.getJSONObject(0).getString("driveline").toString();
				        textBox.setText("Selected Vehicle: "+details);
					}  catch (JSONException e) {
						Log.e("MA", "JSON Error on vehicle switch "+e);
				       	textBox.setText("JSON Error on Response"+e);
				       	return;
					}
					break;
						
				case SELECTING_CAR_STATE:
			    	
					textBox.setText("");
					textBox.setVisibility(View.GONE);
					
					// An empty array shows a message and returns before updateListView, so no rows
					// are rebound.
					if (django_json_response.equals("[]")) {
											
						textBox.setVisibility(View.VISIBLE);
						textBox.setText("There are no "+make_str+" vehicles in the database for model year "+modelYear);
						textBox.setTextSize(20);
						return;
					}
					
					list.toString(); 
					try {
			    		test = 0;
			    		
				    	
				        while(test < listJSON.length()){
				        	
				        	// The row key is the server pk, which getIntegerAtPosition reads back
				        	// on a tap. The label spans two lines: model and transmission, then
				        	// cylinders and displacement.
				        	pk = Integer.parseInt(listJSON.getJSONObject(test).get("pk").toString());
				        	item =  listJSON.getJSONObject(test).get("vehicle_model").toString() + " " +
				        			listJSON.getJSONObject(test).get("transmission").toString() +
				        			 "\n"+
				        			 listJSON.getJSONObject(test).get("cylinders").toString() + " cylinders " +
				        			 listJSON.getJSONObject(test).get("displacement").toString() + " liter";
				        	object = new Pair<Integer, String>(pk, item);
				        	list.add(object);
				        	test = test + 1;
				        }
					
				    } catch (JSONException e) {
				    	Log.e("MA", "JSON Error on make list");
					    textBox.setVisibility(View.VISIBLE);
				       	textBox.setText("JSON Error on Response");
				       	return;
				    }
					
    			
					 break;
				default:
					
					break;
				}
				updateListView();
			}
			else
			{
			    textBox.setVisibility(View.VISIBLE);
				textBox.setText("Null Response -- Is the internet working?");			    	
				
			}
		
		}
	}
	/**
	 * These are static and shared by every instance; onCreate reassigns them to the views of the
	 * layout it sets.
	 */
	public static TextView textBox;
	public static TextView rejectBtn;
	public static TextView selectBtn;


		
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_selector_layout);
		ActionBar actionBar = getActionBar(); 
		
		if(actionBar != null){
			actionBar.hide();
		} 
		listView = (ListView) findViewById(R.id.makeList);
		textBox = (TextView)findViewById(R.id.titleBox);
		selectBtn = (TextView)findViewById(R.id.selectBtn);
		rejectBtn = (TextView)findViewById(R.id.rejectBtn);
		
		textBox.setTextColor(0xFFFFFFFF);
		rejectBtn.setTextColor(0xff000000);
		selectBtn.setTextColor(0xff000000);
		textBox.setText("Please Select Your Vehicle");
		textBox.setVisibility(View.VISIBLE);
		selectBtn.setText("Select Vehicle");
		selectBtn.setBackgroundResource(R.drawable.btn_white);
		selectBtn.setVisibility(View.GONE);
		rejectBtn.setText("Back to Previous");
		rejectBtn.setBackgroundResource(R.drawable.btn_white);
		rejectBtn.setVisibility(View.GONE);
		Log.v("msg", "text");
		GetListTask task = new GetListTask();
	
		textBox.setTextColor(0xFFFFFFFF);
		textBox.setText("Please Select Your Vehicle");
		
		setButtons();

		task.execute(MAKE_LIST_URL);	
	    
	}

	protected void setButtons()
	{

    	rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	// Forcing YEAR_LIST_STATE means onBackPressed decrements to MAKE_LIST_STATE and
            	// refetches the make list from any step. For example, from CAR_SELECTED_STATE (3)
            	// the flag goes to 1 and then to 0.
            	listFlag = YEAR_LIST_STATE; // set to year list
            	rejectBtn.animate().setDuration(125).scaleX(0.98f).scaleY(0.98f)
    			.withEndAction(new Runnable() {
                    public void run() {
                    	rejectBtn.animate().setDuration(125).scaleX(1f).scaleY(1f);
                       VehicleSelectorActivity.this.onBackPressed();
                    }
            	});


            }

        });
    	selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	selectBtn.animate().setDuration(125).scaleX(0.98f).scaleY(0.98f)
    			.withEndAction(new Runnable() {
                    public void run() {
                    	selectBtn.animate().setDuration(125).scaleX(1f).scaleY(1f);
                    }
            	});
            	// model_pk is the key stored by the last model row tap. The same value goes into
            	// the result extra "vehicle_pk" and into UserRegistrationActivity.vehicle_pk.
            	Intent returnIntent = new Intent();
            	returnIntent.putExtra("vehicle_pk", model_pk);
            	setResult(RESULT_OK,returnIntent);
            	Log.d("DList","Sending Result... "+model_pk.toString());
            	UserRegistrationActivity.vehicle_pk = model_pk;
            	finish();

            	
            }

        });
	}
	/**
	 * Issues a blocking GET, so it must run off the UI thread, as it does inside GetListTask. Any
	 * exception is logged and null is returned.
	 */
	protected String getJSONString(String uri)
	{
		String rver=null;
		try{
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpGet httpget;
			httpget = new HttpGet(uri);
		    HttpResponse response = httpclient.execute(httpget);
		        rver = convertResponseToString(response);
		        Log.e("car_selector","RESPONSE: "+rver);
		} catch (Exception e) {
			Log.e("MA","Fail: "+e);
		}
		return rver;
	}
	/**
	 * Expects an array of objects, each with "pk" and a "fields" object. pk is copied into fields
	 * so later code reads both from one flat object. A failure partway through returns only the
	 * objects flattened before it.
	 */
	private JSONArray buildListJSON(String json_data)
	{
		JSONArray resultJSON = new JSONArray();
		try
		{
	    	JSONArray listJSON = new JSONArray(json_data);
	    	int i = 0;
	    	JSONObject temp;
	    	while(i < listJSON.length())
	    	{
	    		temp = listJSON.getJSONObject(i).getJSONObject("fields");
	    		temp.put("pk",listJSON.getJSONObject(i).get("pk"));
	    		resultJSON.put(temp);
	    		i++;
	    	}
		}
		catch (Exception e)
		{
			Log.e("Main", "JSON RESULT ERROR");
		}
    	return resultJSON;
	}
	/**
	 * When reading the body fails, this returns "error" instead of null. onPostExecute then treats
	 * it as a response, and buildListJSON turns it into an empty array.
	 */
	private String convertResponseToString(HttpResponse response)
    {
        String django_response = "";
        try
        {
        	django_response = EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            Log.e("MA","Error: "+e);
            django_response = "error";
        }
        return django_response;
    }
	

@Override
public void onBackPressed()
{
	
	textBox.setText("");
	textBox.setVisibility(View.GONE);
	rejectBtn.setVisibility(View.GONE);
	selectBtn.setVisibility(View.GONE);
	// finish() does not end this method, so with listFlag at -1 the rest still runs and no switch
	// case matches.
	listFlag--;
	if(listFlag < 0)
		finish();
    listView.invalidate();
    list.clear();
    // Both URLs return to their base paths here. The SELECTING_CAR_STATE case below rebuilds the
    // model URL from the stored make_pk and modelYear.
    CAR_INFO_URL    = "http://api.example/brand/";
	SELECTED_CAR_URL = "http://api.example/tank/vehicle_json/";
	textBox.setText("");
	switch (listFlag)
	{
	// Going back to the year list needs no fetch, because updateListView builds the years locally.
	case YEAR_LIST_STATE:
		updateListView();
		break;
	case MAKE_LIST_STATE:
		GetListTask task = new GetListTask();
		 
		 
        textBox.setVisibility(View.VISIBLE);
        textBox.setText("Loading...");
		task.execute(MAKE_LIST_URL);
		break;
	case SELECTING_CAR_STATE:
		// make url
		GetListTask task2 = new GetListTask();
	    CAR_INFO_URL = "http://api.example/brand/"+make_pk.toString()+"/"+modelYear+"/all_json_models/";
    	
        textBox.setVisibility(View.VISIBLE);
        textBox.setText("Loading...");
	    task2.execute(CAR_INFO_URL);
	    break;
	case CAR_SELECTED_STATE:
		break;
	}
    
}


/**
 * Fills the shared list with the years 2015 down to 1999, 17 rows each with key 0, and returns
 * that same list object.
 */
protected ArrayList<Pair<Integer, String>> makeYearList()
{
	textBox.setText("");
	textBox.setVisibility(View.GONE);
	list.clear();
	Pair<Integer, String> thisYear;
	Integer i = 2015;
	while (i > 1998)
	{
		thisYear = new Pair<Integer, String>(0, i.toString());
		list.add(thisYear);
		i--;
	}
	return list;
	

}

/**
 * Each call builds a new adapter on the shared list. The listener it installs reads listFlag at
 * tap time, so a tap is handled according to the current step.
 */
protected void updateListView()
{
	if(listFlag == YEAR_LIST_STATE)
	{
		list = makeYearList();
	}
    final VehicleArrayAdapter adapter = new VehicleArrayAdapter(getBaseContext(), R.layout.auto_list, list);
    
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    {

      public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
 	  int retPos = position;
    	 if (listFlag == MAKE_LIST_STATE)
    	 {
    		 make_str = adapter.getStringAtPosition(retPos);
    		 // Make keys are the row position plus one, so the third row gives make_pk 3; they
    		 // depend on the order in which the server lists makes.
    		 make_pk  = retPos+1;
    	 }
    	 if (listFlag == YEAR_LIST_STATE)
    	 {
    		 modelYear = adapter.getStringAtPosition(retPos);
    	 }
    	 if (listFlag == SELECTING_CAR_STATE)
    	 {
    		 model_pk  = adapter.getIntegerAtPosition(retPos);
    		 SELECTED_CAR_URL = "http://api.example/tank/vehicle_json/"+model_pk.toString()+"/";
    	 }
    	 // The step advances only after the 250 ms animation ends, and the selection fields above
    	 // are already set by then.
    	 view.animate().setDuration(250).scaleX(1f).scaleY(1f)
    	  .withEndAction(new Runnable() {
             public void run() {
		 
		    list.clear();
	    	 if(listFlag == SELECTING_CAR_STATE)
	    	 {
	    		 	listFlag = CAR_SELECTED_STATE;
	    		    // adapter.clear() also empties the shared list the adapter wraps, so the old
	    		    // rows disappear while the fetch runs.
	    		    adapter.clear();
	    		    adapter.notifyDataSetInvalidated();
	     	        view.invalidate();
	     	        GetListTask task0 = new GetListTask();
	     	        
				    textBox.setVisibility(View.VISIBLE);
					textBox.setText("Loading...");
	     			task0.execute(SELECTED_CAR_URL);
	    	 }
	    	 else if (listFlag == YEAR_LIST_STATE)
	    	 {
	    		 	listFlag = SELECTING_CAR_STATE;
	    		    adapter.clear();
	    		    adapter.notifyDataSetInvalidated();
	     	        view.invalidate();
	     	        GetListTask task1 = new GetListTask();
	     		    // For example, make_pk 3 and modelYear "2012" append 3/2012/all_json_models/
	     		    // to the brand path.
	     		    CAR_INFO_URL = "http://api.example/brand/"+make_pk.toString()+"/"+modelYear+"/all_json_models/";
	             	
	    		    textBox.setVisibility(View.VISIBLE);
	     			textBox.setText("Loading...");
	     			task1.execute(CAR_INFO_URL);
	     			
	    	 }
	    	 // This check comes last and is a separate if. If it ran before the others, a make tap
	    	 // would move to YEAR_LIST_STATE and then fall into the year branch in the same run.
	    	 if(listFlag == MAKE_LIST_STATE)
	    	 {
	    		listFlag = YEAR_LIST_STATE;
	     		list.clear();
	    		 
	    		list = makeYearList();
	    		
	    		adapter.notifyDataSetChanged();
	 	 
	    	    view.setAlpha(1);
	    	 }
	     }
	      });
      }
    });
  }

private class VehicleArrayAdapter extends ArrayAdapter<Pair<Integer, String>> {
  private final Context context;
  private final List<Pair<Integer, String>> values;
  /**
   * Maps each pair present at construction to its position. Pair equality covers both members, so
   * equal pairs share the index of the later one, and pairs added afterwards have no entry;
   * getItemId returns -1 for those.
   */
  HashMap<Pair<Integer, String>, Integer> mIdMap = new HashMap<Pair<Integer, String>, Integer>();
  
  
  public VehicleArrayAdapter(Context context, int textViewResourceId,
		    List<Pair<Integer, String>> objects) {
		super(context, textViewResourceId, objects);
	    this.context = context;
	    this.values = objects;
	    for (int i = 0; i < objects.size(); ++i) {
	        mIdMap.put(objects.get(i), i);
	      }
	  
	}

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflates a new row on each call and shows only the pair's label next to a grey circle icon.
    View rowView = inflater.inflate(R.layout.auto_list, parent, false);
    TextView textView = (TextView) rowView.findViewById(R.id.label);
    
    textView.setText(values.get(position).second.toString());
    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
    imageView.setBackgroundResource(R.drawable.circle_grey);

    return rowView;
  }
  public String getStringAtPosition(int position)
  {
	  Pair<Integer, String> item = getItem(position);
      return item.second;
  }

   
  public Integer getIntegerAtPosition(int position)
	{
	  Pair<Integer, String> item = getItem(position);
      return item.first;
	}
  
  @Override
  public boolean hasStableIds() {
      return true;
    }
  

  @Override
  public long getItemId(int position) {
    Pair<Integer, String> item = getItem(position);
    if (mIdMap.get(item) != null)
    	return mIdMap.get(item);
    return -1;
  }
}
}
