/*
 * Shows contacts as a checkable list grouped under first-letter headers, with a "#" group for
 * names that do not start with a letter. upDateList copies the incoming beans, sortContacts orders
 * them by group letter and puts the "#" group first, and setFriendListDate rebuilds one
 * FriendsListAdapter section per letter in that order through the parent's section methods. Each
 * contact's letter comes from the pinyin spelling of its show name, worked out by the same steps
 * in three places. Clicking a row or its checkbox toggles the bean's check flag and adds or
 * removes its contact in checkData, which callers read back through getCheckData.
 */
package com.tellator.buyplus.bean;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.tellator.buyplus.R;
import com.tellator.buyplus.utils.IMUtils;
import com.tellator.buyplus.utils.LoginSampleHelper;
import com.tellator.buyplus.utils.PinYinUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChooseContactAdapter extends SeparatedListAdapter {
    /**
     * Working copy of the contacts. It is created on the first upDateList, replaced by the sorted
     * list on each call, and used as the lock while sections are rebuilt.
     */
    private ArrayList<ChooseContactBean> friendList;
    //分组索引，#号在前
    private String[] letters = {"#", "A", "B", "C", "D", "E",
                                "F", "G", "H", "I", "J", "K", "L",
                                "M", "N", "O", "P", "Q", "R", "S",
                                "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Stays null when no IM kit is available at construction; getView then shows an empty name for
     * every row.
     */
    private IYWContactService contactService;
    private Context context;
    /**
     * Contacts currently ticked, in the order they were ticked; rows change it only when their
     * bean is editable.
     */
    private List<IYWDBContact> checkData = new ArrayList<>();

    public List<IYWDBContact> getCheckData() {
        return checkData;
    }

    public ChooseContactAdapter(Context context) {
        super(context);
        this.context = context;
        if (LoginSampleHelper.getInstance().getIMKit() != null){
            contactService = LoginSampleHelper.getInstance().getIMKit().getContactService();
        }
    }

    /**
     * 更新当前数据
     * @param chooseContactBeen
     */
    public void upDateList(List<ChooseContactBean> chooseContactBeen){
        if (friendList == null){
            friendList = new ArrayList<>();
        }
        // A null argument keeps the current contents, so the call just re-sorts and rebuilds the
        // sections; a non-null one replaces them.
        if (chooseContactBeen != null){
            friendList.clear();
            friendList.addAll(chooseContactBeen);
        }
        // Sorting must come first, because setFriendListDate creates sections in the order it
        // meets their first contact, and that fixes the header order.
        friendList = sortContacts(friendList);
        setFriendListDate();
        notifyDataSetChanged();
    }
    /**
     * 根据好友列表数据，设置好友列表</BR>
     * 前面是字母和#号，后面次第是对应的联系人
     */
    private void setFriendListDate() {
        // Sections are rebuilt from scratch so that contacts from an earlier call do not stay in
        // their old groups.
        clearSections();
        synchronized (friendList) {
            ArrayList<String> sections = new ArrayList<String>();
            for (ChooseContactBean contactItem : friendList) {
                String groupName = "#";
                String showName = contactItem.getContact().getShowName();
                if (showName == null || showName.equals("")) {
                    // 名称为空，展示#号
                } else {
                    // Only a leading space triggers this, and then every space is removed, e.g. "
                    // Li Lei" becomes "LiLei" before its pinyin is taken.
                    if (showName.startsWith(" ")) {
                        showName = showName.replace(" ", "");
                    }
                    // 汉字转化为拼音
                    String pinyin = PinYinUtil.getFullSpell(showName);
                    if (!TextUtils.isEmpty(pinyin) && pinyin.length() > 0) {
                        // 获取首字母
                        groupName = groupData(pinyin.substring(0, 1).toUpperCase());
                    }
                }
                // Any group name that IMUtils.isZm rejects ends up as "#".
                if (!IMUtils.isZm(groupName)) {
                    // 非字母#号展示
                    groupName = "#";
                }
                if (!"#".equals(groupName)) {
                    groupName = groupName.toUpperCase();
                }
                // The section for a letter is created the first time that letter appears, so
                // contacts sharing a letter share one FriendsListAdapter and keep their list order
                // inside it.
                FriendsListAdapter tempAdapter = (FriendsListAdapter) getSection(groupName);
                if (tempAdapter == null) {
                    tempAdapter = new FriendsListAdapter(context, groupName);
                    addSection(groupName, tempAdapter);
                    // 排除#
                    if (!"#".equals(groupName)) {
                        sections.add(groupName);
                    }
                }
                tempAdapter.addData(contactItem);
            }
        }
    }

    /**
     * Returns a new list with the "#" contacts first, then the lettered ones from A to Z. The
     * input list is sorted in place and loses its "#" entries. Example: names "Wang", "" and "Li"
     * fall in groups W, # and L and come back as "", "Li", "Wang".
     */
    public ArrayList<ChooseContactBean> sortContacts(ArrayList<ChooseContactBean> localContacts) {
        ArrayList<ChooseContactBean> moveContacts = new ArrayList<ChooseContactBean>();
        Collections.sort(localContacts, new ContactSort());
        // Walking backwards keeps the remaining indexes valid while entries are removed; as a
        // result the "#" contacts end up in the reverse of their sorted order.
        for (int i=localContacts.size()-1; i>=0; --i) {
            String groupName = "#";
            String showName = localContacts.get(i).getContact().getShowName();
            if (showName == null || showName.equals("")) {
                // 名称为空，展示#号
            } else {
                if (showName.startsWith(" ")) {
                    showName = showName.replace(" ", "");
                }
                // 汉字转化为拼音
                String pinyin = PinYinUtil.getFullSpell(showName);
                if (!TextUtils.isEmpty(pinyin) && pinyin.length() > 0) {
                    // 获取首字母
                    groupName = groupData(pinyin.substring(0, 1).toUpperCase());
                }
            }
            if (!IMUtils.isZm(groupName)) {
                // 非字母#号展示
                groupName = "#";
            }
            if ("#".equals(groupName)) {
                moveContacts.add(localContacts.get(i));
                localContacts.remove(i);
            }
        }

        moveContacts.addAll(localContacts);
        return moveContacts;
    }

    /**
     * Returns str when it equals one of letters ignoring case, otherwise "#"; e.g. "Z" gives "Z"
     * and "3" gives "#".
     */
    private String groupData(String str) {
        String retstr = "#";
        for (String zm : letters) {
            if (zm.equalsIgnoreCase(str)) {
                retstr = str;
                break;
            }
        }
        return retstr;
    }

    /**
     * Orders contacts only by group letter, derived as in setFriendListDate. Contacts in one group
     * compare equal, so the stable Collections.sort keeps their incoming order.
     */
    private class ContactSort implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            IYWDBContact contact1 = ((ChooseContactBean)lhs).getContact();
            IYWDBContact contact2 = ((ChooseContactBean)rhs).getContact();
            String groupName1 = "#";
            String showName1 = contact1.getShowName();
            if (showName1 == null || showName1.equals("")) {
                // 名称为空，展示#号
            } else {
                if (showName1.startsWith(" ")) {
                    showName1 = showName1.replace(" ", "");
                }
                // 汉字转化为拼音
                String pinyin = PinYinUtil.getFullSpell(showName1);
                if (!TextUtils.isEmpty(pinyin) && pinyin.length() > 0) {
                    // 获取首字母
                    groupName1 = groupData(pinyin.substring(0, 1).toUpperCase());
                }
            }
            String groupName2 = "#";
            String showName2 = contact2.getShowName();
            if (showName2 == null || showName2.equals("")) {
                // 名称为空，展示#号
            } else {
                if (showName2.startsWith(" ")) {
                    showName2 = showName2.replace(" ", "");
                }
                // 汉字转化为拼音
                String pinyin = PinYinUtil.getFullSpell(showName2);
                if (!TextUtils.isEmpty(pinyin) && pinyin.length() > 0) {
                    // 获取首字母
                    groupName2 = groupData(pinyin.substring(0, 1).toUpperCase());
                }
            }
            // "#" sorts before every letter here because its character code is lower than that of
            // "A".
            return groupName1.compareToIgnoreCase(groupName2);
        }
    }

    /**
     * Backs one letter section. It holds that letter's beans and draws their rows, and showPing is
     * the letter shown in the header.
     */
    private class FriendsListAdapter extends BaseAdapter{
        private ArrayList<ChooseContactBean> classyData;
        private Context mContext;
        private String showPing;

        public FriendsListAdapter(Context c, String ping){
            this.mContext = c;
            showPing = ping;
        }

        public String getSectionText(){
            return showPing;
        }

        public void addData(ChooseContactBean item){
            if (classyData == null){
                classyData = new ArrayList<>();
            }
            classyData.add(item);
        }

        @Override
        public int getCount() {
            return classyData == null ? 0 : classyData.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end give null instead of throwing.
            return classyData != null && classyData.size() > position ? classyData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            final ChooseContactBean item = classyData.get(position);
            if (convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.choose_friends_item, null);
                viewHolder = new ViewHolder();
                viewHolder.friendImg = (ImageView) convertView.findViewById(R.id.friend_icon);
                viewHolder.friendName = (TextView) convertView.findViewById(R.id.friend_name);
                viewHolder.click = convertView.findViewById(R.id.item);
                viewHolder.radioButton = (CheckBox) convertView.findViewById(R.id.radioButton);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Checked and enabled state are set from the bean on every bind, because a recycled
            // view still carries the previous row's state.
            viewHolder.radioButton.setChecked(item.ischeck());
            viewHolder.radioButton.setEnabled(item.isEdit());
            LoginSampleHelper.getInstance().setHeadView(viewHolder.friendImg, item.getContact().getUserId());
            // The displayed name comes from the contact service's profile for the user id, not
            // from the bean.
            if (contactService != null){
                IYWContact con = contactService.getContactProfileInfo(item.getContact().getUserId(), LoginSampleHelper.APP_KEY);
                if (con != null) {
                    viewHolder.friendName.setText(con.getShowName());
                }else {
                    viewHolder.friendName.setText("");
                }
            }else {
                viewHolder.friendName.setText("");
            }
            final ViewHolder finalViewHolder = viewHolder;
            // Listeners are attached again on each bind so they capture this row's item rather
            // than the item the recycled view showed before.
            viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox has already toggled itself when onClick runs, so its new state
                    // is copied to the bean and to checkData.
                    if (item.isEdit()) {
                        item.setIscheck(((CheckBox)v).isChecked());
                        if (((CheckBox)v).isChecked()) {
                            checkData.add(item.getContact());
                        }else {
                            checkData.remove(item.getContact());
                        }
                    }
                }
            });
            viewHolder.click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.isEdit()) {
                        // Clicking the row flips the box in code; setChecked does not fire the
                        // box's click listener, so the bean and checkData are updated here too.
                        finalViewHolder.radioButton.setChecked(!finalViewHolder.radioButton.isChecked());
                        item.setIscheck(finalViewHolder.radioButton.isChecked());
                        if (finalViewHolder.radioButton.isChecked()) {
                            checkData.add(item.getContact());
                        }else {
                            checkData.remove(item.getContact());
                        }
                    }
                }
            });
            return convertView;
        }

        class ViewHolder{
            ImageView friendImg;
            TextView friendName;
            View click;
            CheckBox radioButton;
        }
    }

    @Override
    protected View getHeaderView(int section, View convertView, ViewGroup parent, Adapter adapter) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.friend_list_ping_item, null);
        }
        TextView showPing = (TextView) convertView
                .findViewById(R.id.show_ping);
        if (adapter != null && showPing != null) {
            // The adapter is cast to FriendsListAdapter, which is the type of every section that
            // setFriendListDate adds.
            showPing.setText(((FriendsListAdapter)adapter).getSectionText());
        }
        return convertView;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

}
