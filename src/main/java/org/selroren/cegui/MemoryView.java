package org.selroren.cegui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.selroren.cecore;

/**
 * Rows of 16 bytes of the opened process from the long extra Address on, each read through
 * cecore when it is shown; ?? marks a byte that can't be read.
 */
public class MemoryView extends Activity {
    long startAddress;

    static String row(long address) {
        byte[] data = cecore.ReadMemory(address, 16);
        StringBuilder sb = new StringBuilder(Long.toHexString(address)).append(' ');
        for (int i = 0; i < 16; i++)
            sb.append(' ').append(i < data.length ? String.format("%02X", data[i] & 0xff) : "??");
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_view);
        startAddress = getIntent().getLongExtra("Address", 0);

        ListView lvMemory = (ListView) findViewById(R.id.mv_lvMemory);
        lvMemory.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return Integer.MAX_VALUE; // scrolls on through the address space
            }

            @Override
            public Object getItem(int position) {
                return startAddress + 16L * position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) convertView;
                if (tv == null) {
                    tv = new TextView(MemoryView.this);
                    tv.setTypeface(Typeface.MONOSPACE);
                }
                tv.setText(row(startAddress + 16L * position));
                return tv;
            }
        });
    }

    @Override
    protected void onPause() {
        CEServerService.ActivityOnPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        CEServerService.ActivityOnResume();
        super.onResume();
    }
}
