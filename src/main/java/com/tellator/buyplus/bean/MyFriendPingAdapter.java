/*
 * Builds an alphabetically sectioned contact list on top of SeparatedListAdapter. Each section is
 * a FriendsListAdapter holding the contacts whose names start with one letter, and "#" collects
 * the rest. upDateList is the entry point: it replaces the stored contacts, adds the system helper
 * contact in DEFAULT mode, orders the list with sortContacts, rebuilds the sections in
 * setFriendListDate and notifies observers. A section key comes from the display name (a localized
 * helper label for the system account), converted by PinYinUtil.getFullSpell and reduced to its
 * first letter. The type passed at construction decides what tapping a row opens.
 */
package com.tellator.buyplus.bean;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.BaseActivity;
import com.tellator.buyplus.activity.HelperActivity;
import com.tellator.buyplus.activity.MiChatActivity;
import com.tellator.buyplus.activity.UserDetailActivity;
import com.tellator.buyplus.fragment.ConversionFragment;
import com.tellator.buyplus.utils.IMUtils;
import com.tellator.buyplus.utils.LoginSampleHelper;
import com.tellator.buyplus.utils.PinYinUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyFriendPingAdapter extends SeparatedListAdapter {

    /**
     * Mode flags stored in type; DEFAULT also makes upDateList include the system helper contact.
     */
    public static final int DEFAULT = 1;
    public static final int CHOOSECONTACT = 2;
    private Context context;
    private int type;
    /**
     * The allowed section keys; groupData maps any first letter outside this set to "#".
     */
    private String[] pingLetters = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Null until the first upDateList, which replaces it with a newly sorted list that
     * setFriendListDate then reads.
     */
    private ArrayList<IYWContact> friendList;
    private IYWContactService contactService;

    public MyFriendPingAdapter(Context context, int type) {
        super(context);
        this.context = context;
        this.type = type;
        if (LoginSampleHelper.getInstance().getIMKit() != null) {
            contactService = LoginSampleHelper.getInstance().getIMKit().getContactService();
        }
    }

    /**
     * A null argument keeps the previous contents instead of clearing them. The order of steps
     * matters: the sections are rebuilt from the sorted list, so sortContacts must finish first,
     * and notifyDataSetChanged comes last so the list redraws with the new sections.
     */
    public void upDateList(List<IYWDBContact> fArrayList) {
        if (friendList == null) {
            friendList = new ArrayList<>();
        }
        if (fArrayList != null) {
            friendList.clear();
            friendList.addAll(fArrayList);
        }
        IYWContact contact = YWContactFactory.createAPPContact(ConversionFragment.SYSTEM_ACCOUNT, LoginSampleHelper.APP_KEY);
        if (DEFAULT == type) {
            friendList.add(contact);
        }
        friendList = sortContacts(friendList);
        setFriendListDate();
        notifyDataSetChanged();
    }

    /**
     * Discards all sections and regroups every contact. A section is created the first time its
     * key is met, so sections are created in the order of the sorted list and each keeps its
     * contacts in that order.
     */
    private void setFriendListDate() {
        this.clearSections();
        synchronized (friendList) {
            for (IYWContact contactItem : friendList) {
                String ping = "#";
                String name;
                if (ConversionFragment.SYSTEM_ACCOUNT.equals(contactItem.getUserId())) {
                    name = GlobalContext.getInstance().getResources().getString(R.string.office_helper_text);
                } else {
                    name = contactItem.getShowName();
                }
                if (name != null && !name.equals("")) {
                    String strName = name;
                    // A name that starts with a space has all its spaces removed, so " Li" is
                    // grouped by "L" instead of by a blank.
                    if (name.startsWith(" ")) {
                        strName = strName.replace(" ", "");
                    }
                    strName = PinYinUtil.getFullSpell(strName);
                    if (!TextUtils.isEmpty(strName) && strName.length() > 0) {
                        ping = groupData(strName.substring(0, 1).toUpperCase());
                    }
                }
                // An extra filter that sortContacts does not apply: any key that IMUtils.isZm
                // rejects is forced to "#".
                if (!IMUtils.isZm(ping)) {
                    ping = "#";
                }
                if (!"#".equals(ping)) {
                    ping = ping.toUpperCase();
                }
                // The cast relies on every section having been added here as a FriendsListAdapter.
                FriendsListAdapter friendsListAdapter = (FriendsListAdapter) this.getSection(ping);
                if (friendsListAdapter == null) {
                    friendsListAdapter = new FriendsListAdapter(context, ping);
                    this.addSection(ping, friendsListAdapter);
                }
                friendsListAdapter.addData(contactItem);
            }
        }
    }

    /**
     * Sorts the argument in place by section key only, then moves all "#" contacts to the front of
     * a new list, so the argument ends up holding only the lettered contacts. Collections.sort is
     * stable, so contacts with the same letter keep their incoming order.
     */
    public ArrayList<IYWContact> sortContacts(ArrayList<IYWContact> contacts) {
        ArrayList<IYWContact> newContacts = new ArrayList<IYWContact>();
        Collections.sort(contacts, new ContactSort());
        // Walks backwards so that remove(i) never shifts an index still to be visited; the "#"
        // contacts therefore come out reversed, e.g. sorted [#1, #2, A, B] becomes [#2, #1, A, B].
        for (int i = contacts.size() - 1; i >= 0; i--) {
            String ping = "#";
            String name;
            if (ConversionFragment.SYSTEM_ACCOUNT.equals(contacts.get(i).getUserId())) {
                name = GlobalContext.getInstance().getResources().getString(R.string.office_helper_text);
            } else {
                name = contacts.get(i).getShowName();
            }
            if (name != null && !name.equals("")) {
                String strName = name;
                if (name.startsWith(" ")) {
                    strName = strName.replace(" ", "");
                }
                strName = PinYinUtil.getFullSpell(strName);
                if (!TextUtils.isEmpty(strName) && strName.length() > 0) {
                    ping = groupData(strName.substring(0, 1).toUpperCase());
                }
            }
            if ("#".equals(ping)) {
                newContacts.add(contacts.get(i));
                contacts.remove(i);
            }
        }
        newContacts.addAll(contacts);
        return newContacts;
    }


    /**
     * Returns the input unchanged when it matches any entry ignoring case, otherwise "#": "K"
     * gives "K", while "3" gives "#". Callers pass a single upper-cased character.
     */
    private String groupData(String group) {
        String defaultPing = "#";
        for (String letter : pingLetters) {
            if (letter.equalsIgnoreCase(group)) {
                return group;
            }
        }
        return defaultPing;
    }

    /**
     * Reuses convertView when one is given and otherwise inflates the header layout; the adapter
     * argument is the section whose key becomes the header text.
     */
    @Override
    protected View getHeaderView(int position, View convertView,
                                 ViewGroup parent, Adapter adapter) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.friend_list_ping_item, null);
        }
        TextView displayPing = (TextView) convertView.findViewById(R.id.show_ping);
        if (adapter != null && displayPing != null) {
            displayPing.setText(((FriendsListAdapter) adapter).getSectionText());
        }


        return convertView;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Holds the contacts of a single section. Its list is created lazily by addData, so an empty
     * section reports a count of 0.
     */
    private class FriendsListAdapter extends BaseAdapter {

        private Context mContext;
        private String showPing;
        private ArrayList<IYWContact> classyData;

        public FriendsListAdapter(Context context, String ping) {
            this.mContext = context;
            this.showPing = ping;
        }

        public String getSectionText() {
            return showPing;
        }

        public void addData(IYWContact data) {
            if (classyData == null) {
                classyData = new ArrayList<IYWContact>();
            }
            classyData.add(data);
        }

        @Override
        public int getCount() {
            return classyData == null ? 0 : classyData.size();
        }

        @Override
        public Object getItem(int position) {
            // A position outside the list returns null instead of throwing.
            return classyData != null && classyData.size() > position ? classyData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the row's ViewHolder when convertView is recycled; the click listener is set
            // again on every call so that a recycled row acts on its current contact.
            final IYWContact item = classyData.get(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(MyFriendPingAdapter.this.context).inflate(R.layout.friend_list_item, null);
                holder = new ViewHolder();
                holder.friendImg = (ImageView) convertView.findViewById(R.id.friend_icon);
                holder.friendName = (TextView) convertView.findViewById(R.id.friend_name);
                holder.click = convertView.findViewById(R.id.item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //设置内容
            if (ConversionFragment.SYSTEM_ACCOUNT.equals(item.getUserId())) {
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.helper_head, holder.friendImg);
                holder.friendName.setText(GlobalContext.getInstance().getResources().getString(R.string.office_helper_text));
            } else {
                LoginSampleHelper.getInstance().setHeadView(holder.friendImg, item.getUserId());
                // Names prefer the contact service's profile, falling back to the contact's own
                // show name when the service is absent or returns no profile.
                if (contactService != null) {
                    IYWContact con = contactService.getContactProfileInfo(item.getUserId(), LoginSampleHelper.APP_KEY);
                    if (con == null) {
                        holder.friendName.setText(item.getShowName());
                    } else {
                        holder.friendName.setText(con.getShowName());
                    }
                } else {
                    holder.friendName.setText(item.getShowName());
                }
            }
            holder.click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In DEFAULT mode the system account opens HelperActivity as a one-to-one
                    // conversation and finishes the host, while other contacts open their profile
                    // and leave the host open. CHOOSECONTACT opens a chat with the contact and
                    // finishes the host. Finishing casts mContext to BaseActivity, so the context
                    // must be such an activity whenever those branches can run.
                    if (DEFAULT == type) {
                        if (ConversionFragment.SYSTEM_ACCOUNT.equals(item.getUserId())) {
                            // The intents are built from the application context but started from
                            // mContext.
                            Intent intent = new Intent(GlobalContext.getInstance(), HelperActivity.class);
                            intent.putExtra("cvsType", YWConversationType.P2P.getValue());
                            intent.putExtra("targetId", item.getUserId());
                            mContext.startActivity(intent);
                            ((BaseActivity) mContext).finish();
                        } else {
                            Intent intent = new Intent(GlobalContext.getInstance(), UserDetailActivity.class);
                            intent.putExtra("aliUserid", item.getUserId());
                            mContext.startActivity(intent);
                        }
                    } else if (CHOOSECONTACT == type) {
                        Intent intent = new Intent(GlobalContext.getInstance(), MiChatActivity.class);
                        intent.putExtra("cvsType", YWConversationType.P2P.getValue());
                        intent.putExtra("targetId", item.getUserId());
                        mContext.startActivity(intent);
                        ((BaseActivity) mContext).finish();
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            ImageView friendImg;
            TextView friendName;
            View click;

        }

    }


    /**
     * Orders contacts by section key alone, ignoring case, so "#" (which precedes "A" in character
     * order) comes first and names in the same section compare equal. It derives the key the same
     * way as sortContacts and setFriendListDate, without the isZm check.
     */
    private class ContactSort implements Comparator<Object> {
        public int compare(Object object1, Object object2) {// 实现接口中的方法
            IYWContact p1 = (IYWContact) object1; // 强制转换
            IYWContact p2 = (IYWContact) object2;
            String ping1 = "#";
            String name1;
            if (ConversionFragment.SYSTEM_ACCOUNT.equals(p1.getUserId())) {
                name1 = GlobalContext.getInstance().getResources().getString(R.string.office_helper_text);
            } else {
                name1 = p1.getShowName();
            }
            if (name1 != null && !name1.equals("")) {
                String strName1 = name1;
                if (name1.startsWith(" ")) {
                    strName1 = strName1.replace(" ", "");
                }
                strName1 = PinYinUtil.getFullSpell(strName1);
                if (!TextUtils.isEmpty(strName1) && strName1.length() > 0) {
                    ping1 = groupData(strName1.substring(0, 1).toUpperCase());
                }
            }
            String ping2 = "#";
            String name2;
            if (ConversionFragment.SYSTEM_ACCOUNT.equals(p2.getUserId())) {
                name2 = GlobalContext.getInstance().getResources().getString(R.string.office_helper_text);
            } else {
                name2 = p2.getShowName();
            }
            if (name2 != null && !name2.equals("")) {
                String strName2 = name2;
                if (name2.startsWith(" ")) {
                    strName2 = strName2.replace(" ", "");
                }
                strName2 = PinYinUtil.getFullSpell(strName2);
                if (!TextUtils.isEmpty(strName2) && strName2.length() > 0) {
                    ping2 = groupData(strName2.substring(0, 1).toUpperCase());
                }
            }
            return ping1.compareToIgnoreCase(ping2);
        }
    }
}
