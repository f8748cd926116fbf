/*
 * Shows a list of place names as ListView rows and keeps each inflated row's child views in a
 * holder stored as the row's tag, so recycled rows skip the lookups. The boolean given at
 * construction fixes how every row looks: false hides the right-hand icon and uses a selector
 * drawable background, true keeps the icon on a flat light grey background. The province screen in
 * this package passes true and the city screen passes false.
 */
package com.zalvoro.hjygame.personcenter.editinfo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvoro.hjygame.R;

import java.util.List;

public class AreaAdapter extends BaseAdapter {
    Context context;
    List<String> list;
    int position = -1;
    boolean isCountryAdapter;


    public AreaAdapter(Context context, List<String> list, boolean isCountryAdapter) {
        this.context = context;
        this.list = list;
        this.isCountryAdapter = isCountryAdapter;

    }

    @Override
    public int getCount() {
        // A null or empty list reports zero rows, so getView never runs and never reads from a
        // null list.
        if (list != null && list.size() > 0 ){
            return list.size();
        }else{
            return 0 ;
        }

    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.personinfo_country_edit_layout, null);
            holder.mTextViewCountry = (TextView) convertView.findViewById(R.id.tv_personinfo_country_edit);
            holder.mImageViewIcon = (ImageView) convertView.findViewById(R.id.iv_area_right);
            holder.mTextViewSelected = (TextView) convertView.findViewById(R.id.tv_area_selected);
            // The holder rides on the view's tag; the else branch below relies on every recycled
            // row having been built here.
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // The position comes from the ListView and stays below getCount, so the list read stays in
        // range.
        String country = list.get(position);
        holder.mTextViewCountry.setText(country);
        // The flag is fixed per adapter instance, so a recycled row is always restyled the same
        // way it was first built.
        if(!isCountryAdapter){
            holder.mImageViewIcon.setVisibility(View.GONE);
            convertView.setBackgroundResource(R.drawable.mine_item_select);
        }else{
            convertView.setBackgroundColor(Color.parseColor("#f7f7f7"));
        }


        return convertView;
    }

    class ViewHolder{
        TextView mTextViewCountry;
        ImageView mImageViewIcon;
        TextView mTextViewSelected;
    }

}
