/*
 * Displays a scan's results as a list of hex addresses with their values, read from the static
 * TFoundList that every instance shares. The list's TFoundList object is created lazily in
 * initialize from the hosting MainGui's memscan. A Handler loop reruns updateView every second
 * while the fragment is resumed: it updates the count, refetches the values and asks
 * FoundListAdapter to redraw. The adapter builds an AddressValue for each visible row on demand. A
 * long-press context menu either copies a result into AddressList or opens MemoryView at that
 * address.
 */
package org.selroren.cegui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.selroren.AddressList;
import org.selroren.AddressListEntry;
import org.selroren.TFoundList;

public class ResultsFragment extends Fragment {
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Static, so the results and their native-side state survive fragment re-creation and are
	 * shared by every instance; initialize creates it and deinitialize releases its contents.
	 */
	public static TFoundList foundList=null;
	
	FoundListAdapter foundListAdapter;
	ListView lvResults;
	TextView tvCount;
	BaseAdapter x;
	
	Handler updateTimer=new Handler();
	/**
	 * Reposts itself 1000 ms after each run, so refreshing continues until onPause removes the
	 * pending callback.
	 */
	Runnable updateTimerOnTimer = new Runnable() {
		public void run() {
			updateView();

			updateTimer.postDelayed(updateTimerOnTimer, 1000);
		}
	};
	
	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static ResultsFragment newInstance(int sectionNumber) {
		ResultsFragment fragment = new ResultsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	public class AddressValue
	{
		public long address;
		public String value;
		public boolean inModule;
		@Override
		public String toString()
		{
			return "something";
		}
	}
	
	public class FoundListAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		Context context;

		FoundListAdapter(Context current)
		{
			context=current;
			inflater=LayoutInflater.from(current);
		}
		
		@Override
		public int getCount() {			
			// TFoundList reports a long count; it is cast to int because the adapter API counts
			// rows in int.
			return (foundList!=null) ? (int)foundList.getCount() : 0;
		}

		@Override
		public Object getItem(int position) {
			
			// An out-of-range position or a missing list still returns an object, with address 0,
			// a null value and inModule false, so callers never get null; its value then shows as
			// the text "null".
			AddressValue x=new AddressValue();
			if ((foundList!=null) && (position<foundList.getCount()))
			{
				x.address=foundList.getAddress(position);
				x.value=foundList.getValue(position);
				x.inModule=foundList.inModule(position);
			}
			
			return x;			
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Inflates a row only when the ListView has no recycled view to reuse; the text and
			// colour are always reset below, because a recycled row keeps those of its earlier
			// item.
			if (convertView==null)
			{
				convertView=inflater.inflate(R.layout.layout_resultitem, null);
			}
			

			TextView tvAddress=(TextView)convertView.findViewById(R.id.lvi_results_address);
			TextView tvValue=(TextView)convertView.findViewById(R.id.lvi_results_value);

			
			AddressValue av=(AddressValue)getItem(position);			
			if (av!=null)
			{
				String addressString=Long.toHexString(av.address);				
				
				
				tvAddress.setText(addressString);
				tvValue.setText(""+av.value);
				
				// Results inside a module are drawn green and all others black.
				if (av.inModule)
				{
					tvAddress.setTextColor(Color.GREEN);
					tvValue.setTextColor(Color.GREEN);
				}
				else
				{
					tvAddress.setTextColor(Color.BLACK);
					tvValue.setTextColor(Color.BLACK);					
				}
				
			}
			else
			{
				tvAddress.setText("");
				tvValue.setText("");
			}
			 
			return convertView;
		}
		
	}
	
	public void deinitialize()
	{
		Log.i("CE","ResultsFragment.deinitialize");
		if (foundList!=null)
			foundList.deinitialize();
		else
			Log.i("CE","foundlist was null");
	}
	
	public void initialize()
	{
		Log.i("CE", "ResultsFragment.initialize");
		// Creates the TFoundList on first use from the MainGui host's memscan, so the host
		// activity must be a MainGui with sf already set.
		if (foundList==null)
		{
			Activity activity=getActivity();
			MainGui mg=(MainGui)activity;
			foundList=new TFoundList(mg.sf.memscan);
		}
			
		if (foundList!=null)
		{
			// initialize returns the number of results, e.g. 42 shows "Count: 42".
			long count=foundList.initialize();
			if (tvCount!=null)
				tvCount.setText("Count: "+count);
			else
				Log.e("CE", "tvCount==null");
			
			Log.i("CE", "count=" + count);
		}
		else
			Log.e("CE","foundList was null");
	}	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("CE","ResultsFragment.onAttach");
		
	}
	
	@Override
	public void onDestroy()
	{
		Log.i("CE","ResultsFragment.onDestroy");
		super.onDestroy();
		
	}
	
	@Override
	public void onDetach()
	{
		Log.i("CE","ResultsFragment.onDetach");
		super.onDetach();
	}
	
	public void updateView() //show the most recent count and the values that go with them
	{
		// Does nothing until both the view (tvCount) and the list exist, so early timer ticks are
		// harmless; values are refetched only when there are results.
		if ((tvCount!=null) && (foundList!=null))
		{
			long count=foundList.getCount();
			tvCount.setText("Count: "+count);
			
			if (count>0)
				foundList.refetchValueList();
			
			foundListAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		Log.i("CE","ResultsFragment.onPause");
		// Stops the one-second refresh; onResume restarts it and also refreshes right away instead
		// of waiting for the first tick.
		updateTimer.removeCallbacks(updateTimerOnTimer);
		
		super.onPause();
	}	
	
	@Override
	public void onResume() {
		super.onResume();		
		Log.i("CE","ResultsFragment.onResume");
		
		updateTimer.postDelayed(updateTimerOnTimer, 1000L);
		updateView();

	}	
		
	
	/**
	 * Copies the result at pos into a new AddressListEntry and shows the entry in the host's
	 * address list; it does nothing when the host is not a MainGui.
	 */
	private void addResultToAddressList(int pos)
	{
		Activity a=getActivity();
		if (a instanceof MainGui)
		{			
			MainGui mg=(MainGui)a;
									
			AddressListEntry ale=new AddressListEntry();
			
			AddressValue av=(AddressValue)lvResults.getItemAtPosition(pos);
			
			ale.baseAddress=av.address;
			ale.addressString=foundList.getAddressString(pos);
			ale.description="No description";
			ale.vartype=foundList.getVarType();
			
			//6: string, 8: array of byte
			if ((ale.vartype==6) || (ale.vartype==8))
			{
				// Strings and byte arrays need an explicit length, taken from the scan's variable
				// length; only the string type also records whether it is Unicode.
				ale.size=foundList.getVarLength();
				Log.i("CE","Adding String or Array of Byte with size "+ale.size);
				
				if (ale.vartype==6)
				{
					ale.isUnicode=foundList.isUnicode();
				}
			}
		
			
			
			AddressList.AddEntry(ale);
			
			mg.addressListAdapter.notifyDataSetChanged();
			
			Toast.makeText(getActivity(), "added "+ale.addressString+" to the address list", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("CE","ResultsFragment.onCreate");
		
		Activity a=getActivity();
		if (a instanceof MainGui)
		{
			MainGui mg=(MainGui)a;
			// Registers this fragment with the host so MainGui can reach it through rf.
			mg.rf=this;
		}
		else
		{
			Log.e("CE","getActivity() != MainGui");
		}		
		
		// The adapter is built here, before onCreateView attaches it to lvResults, and is reused
		// across view re-creation.
		foundListAdapter=new FoundListAdapter(a);
		if (foundList==null)		
			Log.i("CE", "creating foundlist");		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		Log.i("CE", "ResultsFragment.onCreateView");
		
		rootView = inflater.inflate(R.layout.fragment_results,
				container, false);
		
		
		tvCount=(TextView)rootView.findViewById(R.id.tvCount);
		if (tvCount==null)
			Log.e("CE","!!!tvCount is null!!!");
		
		// Placeholder text that updateView or initialize overwrites with the real count.
		tvCount.setText("WEEE");
				
		lvResults=(ListView)rootView.findViewById(R.id.lvResults);
		if (lvResults!=null)
		{					
			lvResults.setAdapter(foundListAdapter);
			// Lets a long-press on a row open the menu that onCreateContextMenu builds.
			registerForContextMenu(lvResults);
		}
		
		return rootView;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo acmi=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		if (acmi!=null)
		{			
			switch (item.getItemId())
			{
				// Item ids 4 and 5 must match the ids that onCreateContextMenu adds.
				case 4: //add address
					addResultToAddressList(acmi.position);
					return true;
					
				case 5:
					//browse memory at this address
					long address=foundList.getAddress(acmi.position);
					
					// MemoryView receives the address through the "Address" long extra.
					Intent i=new Intent(getActivity(), MemoryView.class);
					Bundle e=new Bundle();
					e.putLong("Address", address);
					i.putExtras(e);	
					startActivity(i);
					return true;
			}
			
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		Log.i("CE","resultsFragment.onCreateContextMenu"); 
		if ((v instanceof ListView) && (menuInfo instanceof AdapterView.AdapterContextMenuInfo))
		{
			AdapterView.AdapterContextMenuInfo acmi=(AdapterView.AdapterContextMenuInfo)menuInfo;
			
			// Uses the result's address string as the menu header so the user can see which row
			// the menu acts on.
			String address=foundList.getAddressString(acmi.position);
			
			menu.add(0,4,0,"Add address");			
			menu.add(0,5,0,"Browse memory");
			
			menu.setHeaderTitle(address);
		}
		else
		{
			Log.e("CE","v != instance of ListView or menuInfo != Adapter");
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}
}
