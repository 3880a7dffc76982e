/*
 * Screen for entering or editing one address-list entry, either as a plain address or as a pointer
 * chain of a base address plus hex offsets. In pointer mode, each edit to a chain field
 * re-resolves the whole chain through cecore.ReadPointer and writes the result into the address
 * field. That write fires the address field's own watcher, which shows the value read there. The
 * Add/Update button packs description, type, address and offsets into the launching intent as the
 * activity result. onCreate fills the form either from saved instance state or from an edit
 * request in the intent extras.
 */
package org.selroren.cegui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Vector;

import org.selroren.ByteInterpreter;
import org.selroren.SymbolHandler;
import org.selroren.cecore;

public class AddAddressManually extends Activity {
	
	/**
	 * One line of the pointer editor. Only the first row uses baseAddress, and baseAddress stays
	 * null on later rows. Later rows use the read-only baseAddressRO instead, which stays null on
	 * the first row, and the watcher tells the two kinds of row apart by that null.
	 */
	private class PointerRow
	{
		LinearLayout row; //holds the following 3 items:
		EditText baseAddress;
		TextView baseAddressRO;
		EditText offset;
		TextView pointsTo; //read-only
	}
	
	EditText description;
	EditText finalAddress;
	TextView tvValue;
	Button btnAdd;
	CheckBox cbPointer;
	LinearLayout pointerview;
	Spinner spType;
	LinearLayout llExtraData; //contains the extra options for string/array
	CheckBox cbUnicode; //extra option string
	EditText edtSize;
	
	
	//custom pointer layout
	LinearLayout.LayoutParams p; //generic, width 0, weight 1
	LinearLayout.LayoutParams p2; //baseaddress,  width 0, weight 2
	LinearLayout.LayoutParams loff; //offset, width 0, weight 0.75
	LinearLayout llButtons;
	Button btnAddOffset;
	Button btnRemoveOffset;
	/**
	 * Rows in chain order: index 0 holds the user-typed base and offset 0, and index i holds
	 * offset i. The list is empty whenever pointer mode is off.
	 */
	Vector<PointerRow> pointerPath=new Vector<PointerRow>();
	
	/**
	 * Maps the spinner position to the stored variable type. The positions run 0..6 straight
	 * through, but "Array of byte" at position 7 becomes type 8, so type 7 is never produced.
	 * onCreate applies the reverse mapping when editing.
	 */
	int getVartype()
	{
		int vartype=0; //byte

		switch (spType.getSelectedItemPosition())
		{
			case 0: vartype=0; break; //byte
			case 1: vartype=1; break; //2 bytes
			case 2: vartype=2; break; //4 bytes
			case 3: vartype=3; break; //8 bytes
			case 4: vartype=4; break; //float
			case 5: vartype=5; break; //double
			case 6: vartype=6; break; //string
			case 7: vartype=8; break; //array of byte
		}
		
		return vartype;

	}
	
	CompoundButton.OnCheckedChangeListener cbPointerCheckboxChange=new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked)
			{
				//add the pointer part to the view
				setupFirstPointerOffset();
			}
			else
			{
				// Unchecking drops every row and unlocks manual entry but leaves the last resolved
				// text in finalAddress.
				pointerview.removeAllViews();
				pointerPath.clear();
				finalAddress.setEnabled(true);
			}
			
		}
	};
	
	/**
	 * Rebuilds the pointer area from scratch with the button bar and the single base row. It also
	 * creates the shared layout params p2 and loff that btnAddOffsetClick reuses, so it must run
	 * before any offset row is added.
	 */
	void setupFirstPointerOffset()
	{
		pointerview.removeAllViews();
		pointerPath.clear();
		// The address field becomes output-only, because the watcher overwrites it after every
		// chain edit.
		finalAddress.setEnabled(false);
		
	   p=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
	   p.weight=1; //1 part     
	   
	   p2=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
	   p2.weight=2; //2 parts
	   
	   loff=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
	   loff.weight=0.75f; 
	   
	   llButtons=new LinearLayout(this);
	   llButtons.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	   llButtons.setOrientation(LinearLayout.HORIZONTAL);
	   
	   btnAddOffset=new Button(this);
	   btnAddOffset.setLayoutParams(p);
	   btnAddOffset.setText("Add");
	   btnAddOffset.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				btnAddOffsetClick();
			}
	   });
	   
	   btnRemoveOffset=new Button(this);
	   btnRemoveOffset.setLayoutParams(p);
	   btnRemoveOffset.setText("Remove");
	   btnRemoveOffset.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				btnRemoveOffsetClick();
			}
	   });
	   
	   llButtons.addView(btnAddOffset);
	   llButtons.addView(btnRemoveOffset);
	   // Weight sum 3 with two weight-1 buttons gives each button a third of the width and leaves
	   // the last third empty.
	   llButtons.setWeightSum(3);
	   
	   
	   pointerview.addView(llButtons);
	   
	   PointerRow pb=new PointerRow();
	   pb.row=new LinearLayout(this);
	   pb.row.setOrientation(LinearLayout.HORIZONTAL);
	   pb.row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	   
	   pb.baseAddress=new EditText(this);
	   pb.baseAddress.setLayoutParams(p2);
	   pb.baseAddress.setHint("Base address");
	   pb.baseAddress.addTextChangedListener(pointerfieldWatcher);
	   pb.row.addView(pb.baseAddress);
	   
	   pb.offset=new EditText(this);
	   pb.offset.setLayoutParams(loff);	   
	   pb.offset.setHint("offset 0");
	   pb.offset.addTextChangedListener(pointerfieldWatcher);
	   pb.row.addView(pb.offset);
	   
	   pb.pointsTo=new TextView(this);
	   pb.pointsTo.setLayoutParams(p);
	   pb.row.addView(pb.pointsTo);
	   
	   pointerPath.add(pb);
	   pointerview.addView(pb.row);
	}
	
	/**
	 * Appends a new last offset to the chain and returns its row so onCreate can fill in its text.
	 * The row shows the previous level's address read-only rather than an editable base.
	 */
	PointerRow btnAddOffsetClick()
	{
		Log.i("CE", "Adding a new offset");
		
		   LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		   p.weight=1; //1 part     
		   
		   PointerRow pr=new PointerRow();
		   pr.row=new LinearLayout(this);
		   pr.row.setOrientation(LinearLayout.HORIZONTAL);
		   pr.row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		   
		   pr.baseAddressRO=new TextView(this);
		   pr.baseAddressRO.setLayoutParams(p2);
		   pr.row.addView(pr.baseAddressRO);
		   
		   pr.offset=new EditText(this);
		   pr.offset.setLayoutParams(loff);
		   // The hint number equals the new row's index in pointerPath, because it is taken before
		   // the add.
		   pr.offset.setHint("offset "+pointerPath.size());
		   pr.offset.addTextChangedListener(pointerfieldWatcher);
		   pr.row.addView(pr.offset);
		   
		   pr.pointsTo=new TextView(this);
		   pr.pointsTo.setLayoutParams(p);
		   pr.row.addView(pr.pointsTo);
		   
		   // Index 1 sits directly under the button bar, so newer rows appear above older ones and
		   // the base row ends up at the bottom, the reverse of pointerPath order.
		   pointerview.addView(pr.row,1);
		   pointerPath.add(pr);
		   
		   if (getCurrentFocus()!=null)
		   {
			   InputMethodManager inputManager = (InputMethodManager) 
	                   getSystemService(Context.INPUT_METHOD_SERVICE); 

	           inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
	                   InputMethodManager.HIDE_NOT_ALWAYS); 		   	   
		   }		   
		   
		   return pr;
	}
	
	void btnRemoveOffsetClick()
	{
		Log.i("CE", "Removing an offset");
		
		// The base row is never removed, so at least one row remains while pointer mode is on.
		// Removing a row does not re-run the watcher.
		if (pointerPath.size()>1)
		{
			PointerRow pr=pointerPath.get(pointerPath.size()-1);
			pointerview.removeView(pr.row);
			pointerPath.remove(pointerPath.size()-1);
		}
	}
	
	TextWatcher pointerfieldWatcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			Log.i("CE","Pointerpath changed");		
			long address=0;
			if (pointerPath.size()>0)
			{
				boolean valid=true;				
				PointerRow pr=pointerPath.get(0);
				String a=pr.baseAddress.getText().toString();
				
				// The code treats a return of 0 as an unresolvable base name.
				address=SymbolHandler.getAddressFromName(a);
							
				if (address==0)
					valid=false;
				
				for (int i=0; i<pointerPath.size(); i++)
				{
					pr=pointerPath.get(i);
					String offset=pr.offset.getText().toString();
					
					if (valid)
					{
						// The read-only base for rows after the first is the address reached by
						// the previous row.
						if (pr.baseAddressRO!=null)
							pr.baseAddressRO.setText(Long.toHexString(address)); 
										
						try
						{
							// Offsets are hex. An empty or non-hex field throws and marks the rest
							// of the chain invalid.
							int iOffset=Integer.parseInt(offset, 16);
							String resultstring="["+Long.toHexString(address)+"]+"+Integer.toHexString(iOffset);
							
							long[] result=cecore.ReadPointer(address);
							// result[1]==1 signals a successful read, and result[0] then holds the
							// pointer value; the offset is added after the dereference.
							if (result[1]==1)
							{
								address=result[0];
								address+=iOffset;
									
									
								resultstring=resultstring+"->"+Long.toHexString(address);
							}
							else
							{
								resultstring=resultstring+"->???";
								valid=false;
							}
	
							pr.pointsTo.setText(resultstring);
						}
						catch (NumberFormatException e)
						{
							Log.i("CE", offset+" is not a valid offset");
							valid=false;
							pr.pointsTo.setText("["+Long.toHexString(address)+"]+invalid->???");
						}
					}
					else
					{
						if (pr.baseAddressRO!=null)
							pr.baseAddressRO.setText("????????");
						
						pr.pointsTo.setText("[????????]+"+offset+"->???");
					}
					
				}				
				
				if (!valid)
					address=0;
			}
			
			// setText also fires finalAddress's own watcher, which refreshes tvValue from the
			// resolved address. A chain that fails at any step leaves address at 0 and shows <invalid>.
			if (address!=0)				
				finalAddress.setText(Long.toHexString(address));
			else
				finalAddress.setText("<invalid>");
		}
	}; 
	
	
	/**
	 * Builds the result in the same intent that launched the screen. In pointer mode the address
	 * string is the raw base text, not the resolved address, and offsets are stored as ints under
	 * "Offset0", "Offset1" and so on.
	 */
	View.OnClickListener btnAddClick=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			//put the results in the intent and set the result
			Intent intent=getIntent();
			
			Log.i("CE", "Adding entry");
			
			if (intent!=null)
			{
				
				intent.putExtra("Description",description.getText().toString());
				int vartype=getVartype();							
				intent.putExtra("VariableType", vartype);

				if (cbPointer.isChecked())
				{
					intent.putExtra("AddressString", pointerPath.get(0).baseAddress.getText().toString());
					intent.putExtra("Offsetcount", pointerPath.size());

					int offsetvalue;
					try
					{
						for (int i=0; i<pointerPath.size(); i++)
						{
							offsetvalue=Integer.parseInt(pointerPath.get(i).offset.getText().toString(), 16);
							intent.putExtra("Offset"+i, offsetvalue);
						}
					} catch (NumberFormatException e)
					{
						// An unparsable offset returns before setResult and finish, so the screen
						// stays open with nothing returned.
						return;
					}					

				}
				else
				{
					intent.putExtra("Offsetcount",0);
					intent.putExtra("AddressString", finalAddress.getText().toString());
				}
				
				// Size is only sent for string and byte-array types. A size that isn't a decimal
				// number is sent as 1.
				if (vartype==6) //string
				{
					//fetch the extra options
					intent.putExtra("Unicode", cbUnicode.isChecked());

					try
					{
						int size=Integer.parseInt(edtSize.getText().toString());
						intent.putExtra("Size", size);					
					}
					catch (NumberFormatException  e)				
					{
						intent.putExtra("Size", 1);
					}											

				}

				if (vartype==8) //array of byte
				{
					//get the size
					try
					{
						int size=Integer.parseInt(edtSize.getText().toString());
						intent.putExtra("Size", size);					
					}
					catch (NumberFormatException  e)				
					{
						intent.putExtra("Size", 1);
					}
				}

				Log.i("CE", "Calling setResult");	
				setResult(RESULT_OK, intent);
			}				
			else
			{
				Log.e("CE", "AddAdressManually doesn't seem to have an intent");
				setResult(RESULT_CANCELED);
			}
			
			
			finish();
			
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("CE","AddAddresSManually.onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_address_manually);
		
		tvValue=(TextView)findViewById(R.id.aa_tvValue);
		
		description=(EditText)(findViewById(R.id.aa_edDescription));
		
		finalAddress=(EditText)findViewById(R.id.aa_edAddress);
		finalAddress.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Reads at type 2, the 4-byte type, whichever type the spinner shows.
				long address=SymbolHandler.getAddressFromName(s.toString());
				if (address!=0)
				{
					String data=ByteInterpreter.readAndParseAddress(address, 2); //4 bytes
					tvValue.setText("="+data);
				}
				else
				{
					tvValue.setText("=?????");
				}
			}
		});
		
		btnAdd=(Button)findViewById(R.id.aa_btnAdd);
		btnAdd.setOnClickListener(btnAddClick);
		
		cbPointer=(CheckBox)findViewById(R.id.aa_cbPointer);
		cbPointer.setOnCheckedChangeListener(cbPointerCheckboxChange);
		
		pointerview=(LinearLayout)findViewById(R.id.aa_llPointers);
		

		llExtraData=(LinearLayout)findViewById(R.id.aa_llExtraData);
		cbUnicode=(CheckBox)findViewById(R.id.aa_cbUnicode);
		edtSize=(EditText)findViewById(R.id.aa_tvSize);
		
		String[] types={"Byte", "2 Bytes", "4 Bytes", "8 Bytes", "Float", "Double", "String", "Array of byte"};
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, types);
		
		spType=(Spinner)findViewById(R.id.aa_spType);
		spType.setAdapter(adapter);
		// Default selection. It is also what remains when an edited entry carries a type the
		// switch below does not list.
		spType.setSelection(2); //4 bytes
		
		spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Positions 6 and 7 are string and array of byte. Both need a size, and only
				// string has the Unicode option.
				if ((position==6) || (position==7)) //string or array of byte
				{
					//show the extra option hint   
					llExtraData.setVisibility(View.VISIBLE);
					
					if (position==6)
						cbUnicode.setVisibility(View.VISIBLE);
					else
						cbUnicode.setVisibility(View.GONE);
				}
				else					
					llExtraData.setVisibility(View.GONE);				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		
		
		if (savedInstanceState!=null)
		{
			int pathsize=savedInstanceState.getInt("PathSize", 0);					
			
			if (pathsize>0)
			{
				// Checking the box fires cbPointerCheckboxChange, which creates the base row, so
				// pointerPath.get(0) exists on the next line.
				cbPointer.setChecked(true);
				
				PointerRow pb=pointerPath.get(0);
				// Restored keys use "Offset " with a space, a separate key set from the intent's
				// "Offset"+i.
				pb.baseAddress.setText(savedInstanceState.getString("PointerBase",""));
				pb.offset.setText(savedInstanceState.getString("Offset 0",""));
				
				for (int i=1; i<pathsize; i++)
				{
					PointerRow pr=btnAddOffsetClick();
					pr.offset.setText(savedInstanceState.getString("Offset "+i, ""));
				}				
			}
			// Saved state takes precedence: the intent's edit data is skipped so that user changes
			// made before a recreation are kept.
			return; //don't fetch data from intent
		}
		else
		{
			Intent intent=getIntent();
			if (intent!=null)
			{				
				Bundle b=intent.getExtras();
				if (b!=null)
				{
					// An "Index" extra marks an edit of an existing entry, while its absence means
					// a new address with the defaults left in place.
					int editindex=b.getInt("Index", -1);
					if (editindex!=-1)
					{
						Log.i("CE", "Edit address");
						description.setText(b.getString("Description", ""));
						int vtype=b.getInt("VariableType");
						Log.i("CE", "vtype="+vtype);
						switch (vtype)
						{
							case 0: spType.setSelection(0);break; //byte
							case 1: spType.setSelection(1);break; //2 bytes
							case 2: spType.setSelection(2);break; //4 bytes
							case 3: spType.setSelection(3);break; //8 bytes
							case 4: spType.setSelection(4);break; //float
							case 5: spType.setSelection(5);break; //double
							case 6: spType.setSelection(6);break; //string
							case 8: spType.setSelection(7);break; //array of byte
						}



						int offsetcount=b.getInt("Offsetcount");
						if (offsetcount>0)
						{
							Log.i("CE", "Pointer update");
							cbPointer.setChecked(true);
							PointerRow pb=pointerPath.get(0);
							// Offsets 1 and up are created and filled first, then offset 0 and the
							// base last. Each setText re-runs the watcher, and the final base
							// write resolves the complete chain.
							for (int i=1; i<offsetcount; i++)
							{
								pb=btnAddOffsetClick();
								pb.offset.setText(Integer.toHexString(b.getInt("Offset"+i,0)));
							}
							pb=pointerPath.get(0);
							pb.offset.setText(Integer.toHexString(b.getInt("Offset0",0)));


							String addressstring=b.getString("Address");
							pb.baseAddress.setText(addressstring);
						}
						else
						{
							Log.i("CE", "Normal update");
							finalAddress.setText(b.getString("Address","nope"));
						}

						//size
						int size=b.getInt("Size",16);
						edtSize.setText(Integer.toString(size));

						//Unicode
						boolean isUnicode=b.getBoolean("Unicode", false);
						cbUnicode.setChecked(isUnicode);

						btnAdd.setText("Update");															
					}
					else
						Log.i("CE", "Index not found");
						
				}
				else
					Log.i("CE", "No extras. New address");
			}
			else
			{
				Log.e("CE", "Intent is null");
			}
		}		
	}

	/**
	 * Saves only pointer-mode fields. The plain address, description and spinner are left to the
	 * views' own state saving.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);
		
		if (cbPointer.isChecked())
		{
			outState.putInt("PathSize", pointerPath.size());
			
			outState.putString("PointerBase", pointerPath.get(0).baseAddress.getText().toString());
			
			for (int i=0; i<pointerPath.size(); i++)
				outState.putString("Offset "+i, pointerPath.get(i).offset.getText().toString());
		}
	}
	
    @Override
	protected void onPause() {		
		// Tells CEServerService about the pause before the framework's handling, and onResume does
		// the same on resume.
		CEServerService.ActivityOnPause();		
		super.onPause();
	}

	@Override
	protected void onResume() {				
		CEServerService.ActivityOnResume();
		super.onResume();
	}	
	
}
