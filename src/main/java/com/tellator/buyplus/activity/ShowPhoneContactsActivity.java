/*
 * Lists the phone's contacts and marks those the server reports as registered. Once
 * checkContactPression grants access, getContacts reads every phone row sorted by display name and
 * strips spaces from the numbers. Each row becomes an UNREGISTERED ContactItem, and all numbers go
 * to HttpUtils.getRegisterContacts with mHandler. On UPLOAD_SUCCESS, setAllContact copies state,
 * icon and user id onto local items with equal numbers and hands the whole list to the adapter.
 * phoneContacts and numList are filled by the query and read by the merge.
 */
package com.tellator.buyplus.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.ContactItem;
import com.tellator.buyplus.bean.ShowPhoneContactsAdapter;
import com.tellator.buyplus.http.HttpUtils;
import com.tellator.buyplus.ui.TitleView;

import java.util.ArrayList;

public class ShowPhoneContactsActivity extends BaseActivity{
    private ListView listView;
    private TitleView titleView;
    private View bottom_layout;
    private View head_bar;
    // 通讯录
    private static final String[] PHONE_PROJECTION = new String[] { ContactsContract.CommonDataKinds.Phone._ID,
        ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER };
    private static final int REQUEST_CODE_EMUI_SETTING = 307;

    /**
     * Same order as numList: entry i of both comes from the same cursor row.
     */
    private ArrayList<ContactItem> phoneContacts = new ArrayList<ContactItem>();
    private ArrayList<String> numList = new ArrayList<>();

    private ShowPhoneContactsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_phone_contacts);

        bottom_layout = findViewById(R.id.boom_view);
        head_bar = findViewById(R.id.head_bar);
        titleView = (TitleView) findViewById(R.id.titleView);

        super.setStatusBarCol(bottom_layout);

        initTitleView();

        listView = (ListView) findViewById(R.id.friend_list);
        listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        adapter = new ShowPhoneContactsAdapter(this);
        listView.setAdapter(adapter);


        // Contacts load only when permission is granted; when it is refused the list stays empty
        // with no message from this screen.
        checkContactPression(new BaseActivity.OnCheckContactPression() {
            @Override
            public void onCheckContactPression(boolean haspermission) {
                if (haspermission)
                    getContacts();
            }
        });
    }

    private void initTitleView() {
        titleView.setTitle(getResources().getString(R.string.add_from_phone));
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 获得全部（包括未注册和已注册）联系人
     */
    private void getContacts() {
        // Both lists are cleared so a second load does not append duplicates.
        phoneContacts.clear();
        numList.clear();
        // Phone rows are one per number, so a contact with two numbers appears twice, each with
        // its own number.
        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, null, null, "display_name");
        // A null cursor and an empty address book both end in the same read-error toast, and
        // nothing is sent.
        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                // Only spaces are removed, so "12 34 56" becomes "123456", while dashes, brackets
                // or a leading "+" stay and must match the server's form exactly.
                String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll(" ", "");
                numList.add(number);
                phoneContacts.add(new ContactItem(name, number.replaceAll(" ", ""), ContactItem.UNREGISTERED));
            }
            c.close();
            HttpUtils.getRegisterContacts(numList, mHandler);
        } else {
            if (c != null)
                c.close();
            toast(R.string.read_contact_error);
        }
    }

    public static final int UPLOAD_SUCCESS = 101;
    public static final int UPLOAD_ERROE = 102;
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_SUCCESS:
                    // The obj is assumed to be a list of ContactItem; a null obj leaves the list
                    // unchanged.
                    if (msg.obj != null)
                        setAllContact((ArrayList<ContactItem>)msg.obj);
                    break;
                case UPLOAD_ERROE:
                    toast(R.string.upload_failure);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * For each server item, this scans the local list and updates only the first entry with an
     * equal number. So a number stored twice locally gets its state, icon and id on the first copy
     * only. An empty or null list leaves the adapter untouched.
     */
    private void setAllContact(ArrayList<ContactItem> list) {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                ContactItem item = list.get(i);
                for (int k = 0; k < phoneContacts.size(); k++) {
                    ContactItem contactItem = phoneContacts.get(k);
                    if (item.getPhoneNum().equals(contactItem.getPhoneNum())) {
                        contactItem.setState(item.getState());
                        contactItem.setUserIcon(item.getUserIcon());
                        contactItem.setUserId(item.getUserId());
                        break;
                    }
                }
            }
            // The whole local list is passed, so contacts with no match stay shown as
            // UNREGISTERED.
            adapter.addData(phoneContacts);
        }
    }

}
