/*
 * Shows a fixed list of eight city names and hands the tapped one back to the activity that
 * started this screen for a result, then closes.
 */
package com.zalvoro.hjygame.personcenter.editinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvoro.hjygame.R;

import java.util.ArrayList;
import java.util.List;

public class PersonCenterEditCityActivity extends Activity{
    ListView mListViewCity;
    List<String> city_list;
    AreaAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_center_edit_city);
        initView();
    }

    private void initView() {
        mListViewCity = (ListView) findViewById(R.id.lv_personinf_city_list);
        city_list = new ArrayList<String>();
        city_list.add("北京");
        city_list.add("上海");
        city_list.add("天津");
        city_list.add("河北");
        city_list.add("甘肃");
        city_list.add("新疆");
        city_list.add("安徽");
        city_list.add("重庆");
        // False selects the adapter's city style: no arrow icon and a selector background.
        adapter = new AreaAdapter(PersonCenterEditCityActivity.this, city_list, false);
        mListViewCity.setAdapter(adapter);
        mListViewCity.setOnItemClickListener(itemclicklistener);
    }

    AdapterView.OnItemClickListener itemclicklistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The target class has no effect on delivery; setResult returns this intent to
            // whichever activity started this one for a result.
            Intent intent = new Intent(PersonCenterEditCityActivity.this, PersoncenterEditAreaActivity.class);
            intent.putExtra("city", city_list.get(position));
            // The result code is 1, not RESULT_OK, so a caller must accept 1 or ignore the code to
            // read the "city" extra.
            setResult(1, intent);
            finish();
        }
    };
}
