/*
 * Feeds a ListView with one row per entry of the Isim array, pairing each name with the status
 * string at the same index of durum. getView inflates the row layout only when the list offers no
 * recycled view. It caches the two TextViews and the title's original colors in a ViewHolder
 * stored as the row's tag, then rebinds text and color on every call. Both arrays are read by the
 * same index, so durum must hold at least as many entries as Isim.
 */
package com.melvetia.mobilpdks_puantor.ListViewAdapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvetia.mobilpdks_puantor.R;

public class CalisanListesiListViewAdapter extends BaseAdapter {

    private Activity context;
    private String[] Isim;
    private String[] durum;

    public CalisanListesiListViewAdapter(Activity c, String[] Isim, String[] durum){
        context              = c;
        this.Isim            = Isim;
        this.durum           = durum;
    }

    @Override
    public int getCount() {
        // The row count comes from Isim alone, so a shorter durum array makes getView throw
        // ArrayIndexOutOfBoundsException for the trailing rows.
        return Isim.length;
    }

    @Override
    public Object getItem(int position) {return null; }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        LayoutInflater inflater = context.getLayoutInflater();

        View rowView;

        if(convertView == null) {

            rowView = inflater.inflate(R.layout.listitem_row_calisan_listesi, null);

            holder = new ViewHolder();
            holder.txtViewTitle         = rowView.findViewById(R.id.tvCalisanIsim);
            holder.txtViewDescription   = rowView.findViewById(R.id.tvCheckStatus);
            // Saved once per inflated row so the red color used for "Pasif" can be undone when the
            // view is reused for another entry.
            holder.defaultTitleColors   = holder.txtViewTitle.getTextColors();
            rowView.setTag(holder);

        } else {
            // A recycled row already carries the holder set when it was inflated, so the
            // findViewById lookups are not repeated.
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }


        // Inactive employees are shown in red; recycled rows get their original color back
        if(durum[i].equals("Pasif")){
            holder.txtViewTitle.setTextColor(Color.RED);
        } else {
            holder.txtViewTitle.setTextColor(holder.defaultTitleColors);
        }

        holder.txtViewTitle.setText(Isim[i]);
        holder.txtViewDescription.setText(durum[i]);

        return rowView;
    }

    private class ViewHolder {
        TextView txtViewTitle;
        TextView txtViewDescription;
        ColorStateList defaultTitleColors;
    }
}
