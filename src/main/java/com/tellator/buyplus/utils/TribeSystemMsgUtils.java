/*
 * Builds the display text for a tribe system message by joining the names of the people involved
 * with localized string resources. getMessageInfo resolves the author and changer names through
 * the two private name lookups, then picks a sentence pattern by the message's system type and by
 * whether the tribe counts as a room. Both name lookups try the same sources in the same order:
 * the tribe nickname, then the contact profile, then the short user id. Every lookup reaches the
 * IM core again through getIMkit instead of holding a field, so the login helper must already hold
 * a kit before any call.
 */
package com.tellator.buyplus.utils;

import android.text.TextUtils;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.tribe.ITribe;
import com.alibaba.mobileim.gingko.presenter.tribe.ITribeManager;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.utility.AccountInfoTools;
import com.alibaba.mobileim.utils.TribeMessageUtil;
import com.alibaba.wxlib.util.IMPrefsTools;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;

public class TribeSystemMsgUtils{
    private static final String TAG = "TribeSystemMsgInfo";

    /**
     * Returns the raw message content for anything that is not a Message, for system type 0, and
     * when the author has no id. Returns an empty string for a nonzero type with no matching case,
     * because text keeps its initial value.
     */
    public String getMessageInfo(final long tribeId,final YWMessage msg,final IWxCallback callback ){
        String text = "";

        if (msg instanceof Message) {
            Message message = (Message)msg;
            // All three names are resolved before the type check below, so each call still asks
            // the name sources once per name even when the raw content is returned. name turns
            // into the "you" string for the logged-in user, but nameNoSelf never does.
            String name = getShowName(tribeId, message.getAuthorId(),callback);
            String nameNoSelf = getShowNameNoSelf(tribeId, message.getAuthorId(),callback);
            String changerName = getShowName(tribeId, message.getChangerId(),callback);
            // getShowName returns null only for an empty author id and otherwise a quoted,
            // non-empty string, so this check falls back to the raw content exactly when the
            // author id is missing.
            if( (message.getTribeSysMsgType()==0)  || TextUtils.isEmpty(name)){
                return msg.getContent();
            }
            // tribe stays null when the kit or its account is unavailable, and it is still passed
            // to isShowRoomMessage in the cases below.
            ITribe tribe = null;
            if(getIMkit()!=null && getIMkit() != null && getIMkit().getWxAccount() != null){
                tribe = getIMkit().getWxAccount().getTribeManager().getSingleTribe(tribeId);
            }
            switch (message.getTribeSysMsgType()) {
                case 1://退群
                    if(TribeMessageUtil.isShowRoomMessage(tribe)){
                        text = name + GlobalContext.getInstance().getResources().getString(R.string.has_exit_group);
                    }else{
                        text = name + GlobalContext.getInstance().getResources().getString(R.string.has_exit_group2);
                    }
                    break;
                // A missing changer id gives a null changerName, so this case and the two admin
                // cases fall back to the server-supplied content rather than printing "null".
                case 2://踢人
                    if(!TextUtils.isEmpty(changerName)){
                        text = name + GlobalContext.getInstance().getResources().getString(R.string.remove_user) + changerName;
                    }else{
                        text = message.getContent();
                    }
                    break;
                case 3://修改群名称
                    if(TribeMessageUtil.isShowRoomMessage(tribe)){
                        text = name + GlobalContext.getInstance().getResources().getString(R.string.modify_group_name) + "\"" + message.getTribeInfo() + "\"";
                    }else{
                        text = name + GlobalContext.getInstance().getResources().getString(R.string.modify_group_name2) + "\"" + message.getTribeInfo() + "\"";
                    }
                    break;
                case 4://修改群公告
                    if(TribeMessageUtil.isShowRoomMessage(tribe)){
                        text = name + GlobalContext.getInstance().getResources().getString(R.string.modify_group_notify);
                    }else{
                        text = name + GlobalContext.getInstance().getResources().getString(R.string.modify_group_notify2);
                    }
                    break;
                case 5://修改群类型
                    if(TribeMessageUtil.isShowRoomMessage(tribe)){
                        text = name + GlobalContext.getInstance().getResources().getString(R.string.modify_group_mode) + "\"" + message.getTribeInfo() + "\"";
                    }else{
                        text = name + GlobalContext.getInstance().getResources().getString(R.string.modify_group_mode2) + "\"" + message.getTribeInfo() + "\"";
                    }
                    break;
                case 6://修改群昵称
                    if(TribeMessageUtil.isShowRoomMessage(tribe)){
                        text = name + GlobalContext.getInstance().getResources().getString(R.string.modify_group_nick) + "\"" + message.getTribeInfo() + "\"";
                    }else{
                        text = name + GlobalContext.getInstance().getResources().getString(R.string.modify_group_nick2) + "\"" + message.getTribeInfo() + "\"";
                    }
                    break;
                // The changer name comes first and the author name second, with a different
                // joining string chosen by the room check. This order matches the one used for
                // removing an admin just below.
                case 7://设置管理员
                    if(!TextUtils.isEmpty(changerName)){
                        if(TribeMessageUtil.isShowRoomMessage(tribe)){
                            text = changerName + GlobalContext.getInstance().getResources().getString(R.string.bei) + name
                                    + GlobalContext.getInstance().getResources().getString(R.string.set_manage);
                        }else{
                            text = changerName + GlobalContext.getInstance().getResources().getString(R.string.bei_manage) + name
                                    + GlobalContext.getInstance().getResources().getString(R.string.set_manage);
                        }
                    }else{
                        text = message.getContent();
                    }
                    break;
                case 8://取消设置管理员
                    if(!TextUtils.isEmpty(changerName)){
                        if(TribeMessageUtil.isShowRoomMessage(tribe)){
                            text = changerName + GlobalContext.getInstance().getResources().getString(R.string.bei) + name
                                    + GlobalContext.getInstance().getResources().getString(R.string.cancel_manage);
                        }else{
                            text = changerName + GlobalContext.getInstance().getResources().getString(R.string.bei_manage) + name
                                    + GlobalContext.getInstance().getResources().getString(R.string.cancel_manage);
                        }
                    }else{
                        text = message.getContent();
                    }
                    break;
                // nameNoSelf is used so that a joining user who is the logged-in account still
                // appears under a real name instead of the "you" string.
                case 9://新用户进群的提示
                    if(TribeMessageUtil.isShowRoomMessage(tribe)){
                        text = GlobalContext.getInstance().getResources().getString(R.string.welcom_newuser) + nameNoSelf + GlobalContext.getInstance().getResources().getString(R.string.join_group);
                    }else{
                        text = GlobalContext.getInstance().getResources().getString(R.string.welcom_newuser) + nameNoSelf + GlobalContext.getInstance().getResources().getString(R.string.join_group2);
                    }
                    break;
                case 10://修改群名称为
                    if(!TextUtils.isEmpty(name)){
                        if(TribeMessageUtil.isShowRoomMessage(tribe)){
                            text = name + GlobalContext.getInstance().getResources().getString(R.string.modify_group_name_to) + "\"" + message.getTribeInfo() + "\"";
                        }else{
                            text = name + GlobalContext.getInstance().getResources().getString(R.string.modify_group_name_to2) + "\"" + message.getTribeInfo() + "\"";
                        }
                    }else{
                        text = message.getContent();
                    }
                    break;
            }
        }else{
            text =  msg.getContent();
        }
        return text;
    }

    /**
     * Returns null for an empty id, the unquoted "you" string for the logged-in user, and
     * otherwise a name wrapped in double quotes. For example, with no tribe nickname and no
     * contact profile, an author whose short id is abc yields "\"abc\"".
     */
    private  String getShowName(long tribeId,String authorId,IWxCallback callback) {
        if (TextUtils.isEmpty(authorId)){
            return null;
        }
        String showName = null;
        String userId =  AccountUtils.getShortUserID(authorId);
        // The comparison uses the short form of the id, so a full id with extra qualifiers still
        // matches the login user id.
        if (userId.equals(getIMkit().getLoginUserId())){
            return GlobalContext.getInstance().getResources().getString(R.string.you);
        }
        // The "showTribeMemberNick" preference defaults to true, so the tribe nickname is tried
        // unless it has been turned off explicitly. The callback goes on to the tribe manager
        // along with the tribe and author ids.
        if (IMPrefsTools.getBooleanPrefs(IMChannel.getApplication(), "showTribeMemberNick", true)) {
            ITribeManager tribeManager = getIMkit().getWXTribeManager();
            if (tribeManager != null) {
                showName = tribeManager.getTribeShowName(tribeId, authorId,callback);
            }
        }
        if (TextUtils.isEmpty(showName)) {
            // The contact lookup is keyed by the short id plus the app key taken from the full id.
            // Both come from the same authorId, so different app keys are kept apart.
            IYWContactService ywContactService = getIMkit().getContactService();
            IYWContact contact = ywContactService.getContactProfileInfo(AccountUtils.getShortUserID(authorId),
                    AccountInfoTools.getAppkeyFromUserId(authorId));
            if (contact != null) {
                showName = contact.getShowName();
            }
        }
        // The short user id is the last fallback. Because of it, the quoted result is never empty
        // for a non-empty author id.
        if (TextUtils.isEmpty(showName)) {
            showName =AccountUtils.getShortUserID(authorId);
        }
        return "\"" + showName + "\"";
    }

    /**
     * Same lookup as getShowName without the logged-in user check, so the current user resolves to
     * a nickname, profile name or short id like anyone else.
     */
    private  String getShowNameNoSelf(long tribeId,String authorId,IWxCallback callback) {
        if (TextUtils.isEmpty(authorId)){
            return null;
        }
        String showName = null;

        if (IMPrefsTools.getBooleanPrefs(IMChannel.getApplication(), "showTribeMemberNick", true)) {
            ITribeManager tribeManager = getIMkit().getWXTribeManager();
            if (tribeManager != null) {
                showName = tribeManager.getTribeShowName(tribeId, authorId,callback);
            }
        }
        if (TextUtils.isEmpty(showName)) {
            IYWContactService ywContactService = getIMkit().getContactService();
            IYWContact contact = ywContactService.getContactProfileInfo(AccountUtils.getShortUserID(authorId),
                    AccountInfoTools.getAppkeyFromUserId(authorId));
            if (contact != null) {
                showName = contact.getShowName();
            }
        }
        if (TextUtils.isEmpty(showName)) {
            showName =AccountUtils.getShortUserID(authorId);
        }
        return "\"" + showName + "\"";
    }

    /**
     * Reads the kit from the login helper singleton on every call, so a kit swapped after a login
     * change is picked up without caching.
     */
    private YWIMCore getIMkit(){
        return LoginSampleHelper.getInstance().getIMKit();
    }
}
