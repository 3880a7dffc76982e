package org.selroren.cegui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import org.selroren.TMemScan;

/**
 * Scans the opened process for an exact value. While attached it registers itself on the host
 * activity as sf.
 */
public class ScanFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";

    /** One scan for the app's whole life: the static ResultsFragment.foundList keeps the one it was made with. */
    public static final TMemScan memscan = new TMemScan();

    EditText edValue;
    Spinner spType;
    CheckBox cbUnicode;
    Button btnScan;

    public static ScanFragment newInstance(int sectionNumber) {
        ScanFragment fragment = new ScanFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainGui) activity).sf = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scan, container, false);

        edValue = (EditText) rootView.findViewById(R.id.sf_edValue);
        cbUnicode = (CheckBox) rootView.findViewById(R.id.sf_cbUnicode);

        String[] types = {"Byte", "2 Bytes", "4 Bytes", "8 Bytes", "Float", "Double", "String", "Array of byte"};
        spType = (Spinner) rootView.findViewById(R.id.sf_spType);
        spType.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, types));
        spType.setSelection(2); //4 bytes

        btnScan = (Button) rootView.findViewById(R.id.sf_btnScan);
        btnScan.setText(memscan.isScanned() ? "Next Scan" : "First Scan");
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });

        rootView.findViewById(R.id.sf_btnNewScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newScan();
            }
        });
        return rootView;
    }

    /** A first scan with the chosen type, or a next scan over the results of the last one. */
    void scan() {
        MainGui mg = (MainGui) getActivity();
        String value = edValue.getText().toString();
        // Spinner position 7 is vartype 8 (array of byte), as in AddAddressManually.
        int position = spType.getSelectedItemPosition();

        mg.rf.deinitialize();
        try {
            if (memscan.isScanned())
                memscan.nextScan(value);
            else
                memscan.firstScan(value, (position == 7) ? 8 : position, cbUnicode.isChecked());
            btnScan.setText("Next Scan");
        } catch (NumberFormatException e) {
            Toast.makeText(mg, "Invalid value: " + value, Toast.LENGTH_LONG).show();
        }
        mg.rf.initialize();
    }

    void newScan() {
        MainGui mg = (MainGui) getActivity();
        mg.rf.deinitialize();
        memscan.newScan();
        btnScan.setText("First Scan");
        mg.rf.updateView();
    }
}
