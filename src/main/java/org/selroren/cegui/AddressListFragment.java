/*
 * Shows the address list in a ListView that uses the adapter owned by the host MainGui activity,
 * and lets the user delete an entry, edit it or browse its memory through a long-press context
 * menu. A Handler timer refreshes only the value text of the visible rows. It starts in onResume,
 * reposts itself after each run and stops in onPause. The fragment stores itself in the activity's
 * alf field while attached. onCreateContextMenu adds items 1 to 3, and onContextItemSelected
 * dispatches on those same ids.
 */
package org.selroren.cegui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.selroren.AddressList;
import org.selroren.AddressListEntry;

/**
 * The fragment is only usable inside MainGui, because onAttach casts the host activity to that
 * type.
 */
public class AddressListFragment extends Fragment implements AdapterView.OnItemLongClickListener, View.OnLongClickListener {
    private static final String ARG_SECTION_NUMBER = "section_number";
    MainGui mActivity;
    ListView lvAddressList;

    /**
     * Delay in milliseconds between value refreshes. onAttach overwrites it from the "updateTimer"
     * preference, which defaults to 250, about four refreshes a second.
     */
    int updateTimerInterval=250;

    /**
     * Rewrites only the value TextView of rows that are on screen, rather than calling
     * notifyDataSetChanged, so the rest of each row and the scroll position are left as they are.
     * For example, if rows 10 to 14 are visible, list positions 10 to 14 are read and child views
     * 0 to 4 are updated.
     */
    void notifyUpdate() {
        count++;
        if (lvAddressList != null) {
            int first = lvAddressList.getFirstVisiblePosition();
            int last =lvAddressList.getLastVisiblePosition();
            for(int i=first;i<=last;i++) {
                //child views are indexed relative to the first visible position
                TextView value = (TextView)lvAddressList.getChildAt(i - first).findViewById(R.id.al_tvValue);
                AddressListEntry e=(AddressListEntry)lvAddressList.getItemAtPosition(i);
                if (e!=null)
                    value.setText(e.getValue());
            }
        }
    }

    int count = 0;

    Handler updateTimer = new Handler();
    /**
     * Reschedules itself after every refresh, so the refreshes continue until onPause removes the
     * pending callback.
     */
    Runnable updateTimerOnTimer = new Runnable() {
        @Override
        public void run() {
            notifyUpdate();
            updateTimer.postDelayed(updateTimerOnTimer, updateTimerInterval);
        }
    };

    /**
     * Only changes the delay used for the next reschedule; a refresh that is already posted still
     * runs at the old delay.
     */
    public void setUpdateTimer(int interval) {
        updateTimerInterval = interval;
    }

    public static AddressListFragment newInstance(int sectionNumber) {
        AddressListFragment fragment = new AddressListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    public AddressListFragment() {

    }

    @Override
    public void onPause() {
        // Removing the callback before pausing keeps the timer from touching views while the
        // fragment is not visible; onResume starts it again.
        updateTimer.removeCallbacks(updateTimerOnTimer);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTimer.postDelayed(updateTimerOnTimer, updateTimerInterval);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("CE", "AddressListFragment Attach");
        // Registers this fragment with the activity so the activity can reach it. The cast throws
        // ClassCastException for any other host.
        mActivity = (MainGui) activity;
        mActivity.alf = this;

        updateTimerInterval=PreferenceManager.getDefaultSharedPreferences(activity).getInt("updateTimer", 250);
    }

    @Override
    public void onDetach() {
        // Clears the activity's reference only if it still points to this instance, so a newer
        // fragment that has registered itself is not unregistered.
        if ((mActivity != null) && (mActivity.alf == this)) mActivity.alf = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("CE", "AddressListFragment.onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_addresslist, container, false);

        lvAddressList = (ListView)rootView.findViewById(R.id.lvAddressList);

        if (lvAddressList != null) {
            if (mActivity != null) {
                // The adapter is shared with the activity, so list data changes made there show up
                // here without copying. Without an attached activity, the list stays empty.
                lvAddressList.setAdapter(mActivity.addressListAdapter);
            }

            // Makes a long press on a row open onCreateContextMenu.
            registerForContextMenu(lvAddressList);
        }

        Log.i("CE", "AddressListFragment.onCreateView returned");
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.i("CE","addresslist.onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.i("CE","addresslist.onContextItemSelected");

        // Ids above 3 return false, so the event is offered to other handlers.
        if (item.getItemId()<=3) {

            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            if (acmi != null) {
                // The entry is looked up through AddressList by the row position, not through the
                // adapter. Deleting uses the entry's own index field, not the position.
                final AddressListEntry ale = AddressList.GetEntry(acmi.position);

                if (ale==null) return false;

                Log.i("CE", "Menu item selected for entry " + ale.description);
                AlertDialog.Builder d;
                switch (item.getItemId()) {
                    case 1://delete
                        Log.i("CE", "Delete");
                        d = new AlertDialog.Builder(getActivity());
                        d.setTitle("Delete " + ale.description);
                        d.setMessage("Are you sure ?");
                        // Deletion runs only after the user confirms. The shared adapter is
                        // notified afterwards so the list redraws without the entry.
                        d.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AddressList.DeleteEntry(ale.index);
                                if (mActivity != null)
                                    mActivity.addressListAdapter.notifyDataSetChanged();
                            }
                        });
                        d.setNegativeButton("No", null);
                        d.show();
                        break;
                    case 2: { //edit
                        Log.i("CE", "Edit");
                        Intent i = new Intent(getActivity(), AddAddressManually.class);

                        // The intent was just created, so it normally has no extras yet and a
                        // fresh Bundle is used.
                        Bundle b = i.getExtras();
                        if (b==null) {
                            Log.e("CE", "intent has no extras");
                            b=new Bundle();
                        }
                        else
                            Log.i("CE", "Setting up extras");

                        b.putInt("Index", ale.index);

                        Log.i("CE", "AddressString=" + ale.addressString);
                        b.putString("Description", ale.description);
                        b.putInt("VariableType", ale.vartype);
                        Log.i("CE", "Have set VariableType to " + ale.vartype);
                        b.putString("Address", ale.addressString);
                        // Offsets are passed as a count plus numbered keys. For example, two
                        // offsets become Offsetcount=2, Offset0 and Offset1.
                        b.putInt("Offsetcount", ale.offsets.length);
                        // Size is sent only for variable types 6 and 8, and Unicode only for type
                        // 6. Other types omit those keys.
                        if ((ale.vartype == 6) || (ale.vartype == 8)) {
                            b.putInt("Size", ale.size);
                        }
                        if (ale.vartype == 6) {
                            b.putBoolean("Unicode", ale.isUnicode);
                        }
                        for (int j = 0; j < ale.offsets.length; j++)
                            b.putInt("Offset" + j, ale.offsets[j]);

                        i.putExtras(b);

                        b = i.getExtras();
                        Log.i("CE", "Going to edit entry " + b.getInt("Index", -1));

                        // Started through the activity with request code 3, so the edit result
                        // goes to the activity's onActivityResult, not to this fragment.
                        getActivity().startActivityForResult(i, 3);

                        break;
                    }
                    case 3: {//show memory
                        Intent memintent=new Intent(getActivity(), MemoryView.class);
                        Bundle b=new Bundle();
                        // The memory viewer receives only the entry's resolved address, as a long.
                        b.putLong("Address", ale.getAddress());
                        memintent.putExtras(b);
                        startActivity(memintent);
                    }
                }


                if (item.getItemId() == 2) {
                    Log.i("CE", "2");
                }

            } else Log.e("CE","acmi=null");

            // Reports the event as handled for ids 1 to 3, even when no menu info was available.
            return true;
        }
        else
            return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.i("CE", "addresslist.onCreateContextMenu");

        // Builds the menu only for a list row that holds an AddressListEntry. Anything else falls
        // back to the default Fragment behaviour.
        if ((v instanceof ListView) && (menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;

            ListView lv = (ListView)v;
            Object o = lv.getItemAtPosition(acmi.position);

            if ((o != null) && (o instanceof AddressListEntry)) {
                AddressListEntry ale = (AddressListEntry) o;
                // Item ids 1, 2 and 3 must match the switch cases in onContextItemSelected.
                menu.add(0, 1, 0, "Delete entry");
                menu.add(0, 2, 0, "Edit entry");
                menu.add(0, 3, 0, "Browse memory");
                menu.setHeaderTitle(ale.description);
            }
            else {
                Log.e("CE", "o==null");
                super.onCreateContextMenu(menu, v, menuInfo);
            }
        }
        else {
            Log.e("CE", "v != instance of ListView or menuInfo != Adapter");
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    /**
     * Returns true, which tells the caller that the long click was consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i("CE", "Long item click");
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        Log.i("CE","Long click");
        return true;
    }
}
