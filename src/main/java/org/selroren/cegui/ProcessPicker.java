/*
 * Lets the user choose a target process, either from a process list supplied by cecore or from the
 * apps the ActivityManager reports as running, and hands the choice back to its caller. Each entry
 * is "hexpid-name". populateProcessList rebuilds the shared list pl whenever a radio button
 * changes. The filter box shows a filtered copy of pl without ever changing pl itself. When the
 * launching intent already carries a PID, the list screen is skipped and a confirmation dialog is
 * shown instead. A confirmed choice calls cecore.SelectProcess and returns result code 1 with
 * "processString" in the intent.
 */
package org.selroren.cegui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.selroren.cecore;

public class ProcessPicker extends Activity implements CompoundButton.OnCheckedChangeListener  {
	
	/**
	 * Full, unfiltered list of "hexpid-name" strings; the filters clone it, and
	 * populateProcessList clears and refills it.
	 */
	ArrayList<String> pl = new ArrayList<String>();
	ListView lv;
	RadioButton rbAppList;
	RadioButton rbProcessList;
	EditText search;
	

	/**
	 * Refills pl from the source picked by the radio buttons and gives lv a new adapter, which
	 * also drops any filter currently shown.
	 */
	private void populateProcessList() {
		Log.i("CE","populateProcessList");
		pl.clear();
		
		if (rbProcessList.isChecked()) {
			Log.i("CE","rbProcessList is checked");
			//add the process list (root only) to "pl"
			ArrayList<String> p=cecore.GetProcessList();
			
			int j;
			// Adds entries in reverse order, from the last down to index 1; index 0 is not copied.
			for (j=p.size()-1;j>0;j--)
				pl.add(p.get(j));
		}
		else //add the running processes(normal applist, from the activityManager) to "pl"
		{
			ActivityManager am =(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			if (am!=null)
			{
				List<ActivityManager.RunningAppProcessInfo> l=am.getRunningAppProcesses();
				if (l!=null)
				{
					// Adds entries 1 to n-1 first and entry 0 last, so the first reported process
					// ends up at the bottom; for pid 1234 an entry reads "4d2-" followed by the
					// process name.
					for (int j=1;j<l.size();j++)
					{
						ActivityManager.RunningAppProcessInfo p=l.get(j);
						pl.add(Integer.toHexString(p.pid)+"-"+p.processName);
					}
					
					
					ActivityManager.RunningAppProcessInfo p=l.get(0);
					pl.add(Integer.toHexString(p.pid)+"-"+p.processName);
				}
			}
		}
		
		ArrayAdapter<String> listadapter;
		listadapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,pl);			
    	if (lv!=null)
    		lv.setAdapter(listadapter);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i=getIntent();
		if (i!=null)
		{
			final Bundle e=i.getExtras();
			if (e!=null)
			{
				// A caller that passes "PID" (and "ProcessName") gets a yes/no dialog instead of
				// the list; the return below skips the layout setup, so the views and fields stay
				// null on this path.
				if (e.containsKey("PID"))
				{
					final int PID=e.getInt("PID");
					final String processname=e.getString("ProcessName");
					//change the process immediate or make the user sure
					if (PID==0) //PID==0
					{
						finish();
						return;
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Open Process");
					builder.setMessage("do you wish to open "+Integer.toHexString(PID)+"-"+processname);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
							//yes
					    	cecore.SelectProcess(PID);
							// Reuses the launching intent as the result data, in the same
							// "hexpid-name" format the list uses.
							Intent intent=getIntent();
							intent.putExtra("processString", Integer.toHexString(PID)+"-"+processname);
							ProcessPicker.this.setResult(1, intent);
							finish();
					    }
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					        //no
							finish();
					    }
					});
					
					builder.show();
					
					return;
				}
				else
					Log.i("CE","No PID");
			}
			else
			{
				Log.i("CE","No extras");
			}
		}
		else
			Log.i("CE","No intent");
		
		

		// Reached only when no PID was passed; the views must exist before populateProcessList
		// runs, because it reads rbProcessList.isChecked().
		setContentView(R.layout.activity_process_picker);
		rbAppList=(RadioButton)findViewById(R.id.pl_rbAppList);
		rbProcessList=(RadioButton)findViewById(R.id.pl_rbProcessList);
		
		
		rbAppList.setOnCheckedChangeListener(this);
		rbProcessList.setOnCheckedChangeListener(this);
		
		
		lv=(ListView)findViewById(R.id.lvProcessList);
		populateProcessList();
		
		

    	if (lv!=null)
    	{
			// Replaces the adapter that populateProcessList just installed with an equivalent one
			// over the same pl.
			ArrayAdapter<String> listadapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,pl);
			lv.setAdapter(listadapter);
			
	    	AdapterView.OnItemClickListener icl=new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					String selected=(String)parent.getItemAtPosition(position);
					// Takes the hex text before the first "-" and decodes it as hex, e.g.
					// "4d2-app" gives "4d2", then 0x4d2 = 1234.
					String r=selected.substring(0,selected.indexOf("-"));
					Integer processid=Integer.decode("0x"+r);
					
					cecore.SelectProcess(processid);
					Intent intent=getIntent();
					intent.putExtra("processString", selected);
					ProcessPicker.this.setResult(1, intent);
					ProcessPicker.this.finish();
				}
				
			};
			lv.setOnItemClickListener(icl);
    	}
    	else
    	{
    		Log.e("CE","no lvProcessList");
    	}   		
    	
    	
    	
    	search=(EditText)findViewById(R.id.etFilter);
    	search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				@SuppressWarnings("unchecked")
				ArrayList<String> newlist=(ArrayList<String>)pl.clone();

				String filter=arg0.toString();
				if (filter!="")
				{
					Log.i("CE","Looking for "+filter);
					// Walks backwards so that removing index i does not shift the indices still to
					// be visited.
					for (int i=newlist.size()-1;i >=0; i--)
					{
						String s=newlist.get(i);
						if (s.contains(filter)==false)
						{
							newlist.remove(i);
						}
					}
				}
				
				ArrayAdapter<String> newlistadapter;
				newlistadapter=new ArrayAdapter<String>(ProcessPicker.this,android.R.layout.simple_list_item_1,newlist);
				
				
				lv.setAdapter(newlistadapter);
				
			}		
    	});
    	
    	search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    		
    	    @Override
    	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	        boolean handled = false;
    	        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
    	            //refresh the listview
    	            Log.i("CE", "Filter the results");
    	            @SuppressWarnings("unchecked")
    				ArrayList<String> newlist=(ArrayList<String>)pl.clone();

    				String filter=search.getText().toString();
    				if (filter!="")
    				{
    					Log.i("CE","Looking for "+filter);
    					for (int i=newlist.size()-1;i >=0; i--)
    					{
    						String s=newlist.get(i);
    						if (s.contains(filter)==false)
    						{
    							newlist.remove(i);
    						}
    					}
    				}
    				
    				ArrayAdapter<String> newlistadapter;
    				newlistadapter=new ArrayAdapter<String>(ProcessPicker.this,android.R.layout.simple_list_item_1,newlist);
    				
    				lv.setAdapter(newlistadapter);
    				    	            
    	            
    	            //hide the softkeyboard
    	            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    	            
    	            
    	            
    	            handled = true;
    	        }
    	        return handled;
    	    }
    	});    	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.process_picker, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		populateProcessList();
	}
	
	@Override
	protected void onPause(){
		// Reports the pause to CEServerService before the superclass call, and onResume reports
		// the resume in the same way.
		CEServerService.ActivityOnPause();
		
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		CEServerService.ActivityOnResume();
		
		super.onResume();
	}
}
