/*
 * Builds a grid of selectable mail domains from every DomainEnum constant and, on a tap, passes
 * the chosen domain suffix to AccountSetupBasics to continue account creation. onCreateView fills
 * mItems first and then binds the grid to that list through a SimpleAdapter. The adapter and the
 * click listener share the same list, so a grid position indexes straight into mItems.
 */
package com.soldaro.tmpush.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.soldaro.tmpush.DomainEnum;
import com.soldaro.tmpush.R;
import com.soldaro.tmpush.helper.StringUtils;
import com.soldaro.tmpush.helper.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 将域名使用list列举，供用户选择的fragment。
 */
public class AccountSetupBasicsDomain extends SherlockFragment {
    /**
     * Holds one map per DomainEnum constant, with the keys imageItem, textItem and domainItem. It
     * is filled once and kept for the life of the fragment instance, because addDomainItems only
     * fills it while it is empty.
     */
    private List<Map<String, Object>> mItems = new ArrayList<Map<String,Object>>();
    private GridView mDomainListView;

    /**
     * Starts the domain selection screen.
     * @param context
     */
    public static void actionNewAccount(Context context) {
        Intent i = new Intent(context, AccountSetupBasicsTab.class);
        context.startActivity(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so the root's layout parameters are not
        // resolved against the container.
        View view = inflater.inflate(R.layout.account_setup_basics_domain,
                null);
        // Filling must come before buildSetupDomainView, because the adapter is created over
        // mItems.
        addDomainItems();
        buildSetupDomainView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 每添加一个{@link DomainEnum} 都需要为其添加运营商的字符串资源！
     */
    private void addDomainItems() {
        // The empty check stops a second onCreateView on the same fragment instance from appending
        // a duplicate copy of every domain.
        if (mItems != null && mItems.isEmpty()) {
            for (DomainEnum domainVal : DomainEnum.values()) {
                // The suffix gets a leading @, so a domain name d becomes @d. A null or empty name
                // gives an empty string, not a bare @.
                addItemMapToList(domainVal.getDomainSrcResId(),
                    getString(domainVal.getTextResId()),
                    StringUtils.isNullOrEmpty(domainVal.getDomainName()) ? "" : "@" + domainVal.getDomainName());
            }
        }
    }

    private void addItemMapToList(int imgResid, String textStr, String domain) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("imageItem", imgResid);
        item.put("textItem", textStr);
        item.put("domainItem", domain);
        mItems.add(item);
    }

    /**
     * 设置制定域名页面。
     * @param view 根视图
     */
    private void buildSetupDomainView(View view) {
        mDomainListView = (GridView) view.findViewById(R.id.domain_view);
        //生成适配器，数组===》ListItem
        SimpleAdapter adapter = new SimpleAdapter(
                getActivity(),
                mItems,//数据来源
                R.layout.account_setup_basics_domain_item,//ListItem的XML实现
                //动态数组与ListItem对应的子项
                new String[] {"imageItem", "textItem"},
                //ListItem的XML文件里面的ImageView ID
                new int[] {R.id.image_item});
        mDomainListView.setAdapter(adapter);
        DisplayMetrics displayMetrics = getActivity().getResources()
                .getDisplayMetrics();
        // The extra top padding and row spacing of 25 pixels apply only on xhigh-density screens
        // whose display height from Utility is at least 1280. In that case the right and bottom
        // padding are also reset to 0.
        if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            if (Utility.getScreenDisplaySize(getActivity()).y >= 1280) {
                mDomainListView.setPadding(mDomainListView.getPaddingLeft(), 25, 0, 0);
                mDomainListView.setVerticalSpacing(25);
            }
        }
        //添加点击
        mDomainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the adapter backed by mItems, so it indexes the same
                // list. The selected value is an empty string for a domain without a name, and it
                // stays null only if the map entry itself is null.
                Map<String, Object> domainItem = mItems.get(position);
                String selectedDomain = null;
                if (domainItem != null) {
                    selectedDomain = (String) domainItem.get("domainItem");
                }
                AccountSetupBasics.actionNewAccount(getActivity(), selectedDomain);
            }
        });
    }
}
