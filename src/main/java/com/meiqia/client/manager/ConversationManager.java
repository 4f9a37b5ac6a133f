/*
 * Keeps an in-memory cache of conversations in three lists (active, colleague and history) plus a
 * map from visitor track id to a ConversationWrap that groups that visitor's conversations. One
 * lazily created instance loads the active list from the repository when it is built. It then
 * merges fresh server lists into that list, moves entries between lists as visitors go offline or
 * conversations end, and writes the active list back through saveActiveConversation. Many of the
 * methods that change the lists are synchronized on the instance, while the lookups and the client
 * map methods are not. Entries are matched by track id, by conversation id or by
 * Conversation.equals, depending on the method.
 */
package com.meiqia.client.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meiqia.client.MQApplication;
import com.meiqia.client.model.ConversationWrap;
import com.meiqia.client.model.MMessage;
import com.meiqia.client.stroage.ConversationRepositoryImpl;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.stroage.repository.ConversationRepository;
import com.meiqia.client.ui.ConversationActivity;
import com.meiqia.client.ui.HistoryConversationActivity;
import com.meiqia.client.ui.fragment.FragmentConversationList;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 用于存储所有对话的类, 创建时会将数据库中的对话全部提取到当前集合中
 */
public class ConversationManager {

    /**
     * The three lists are handed out as-is by their getters, so callers share them and can change
     * the manager's state; new entries go to index 0, and visitors going offline are moved to the
     * end of the active and colleague lists.
     */
    private List<Conversation> activeConversationList;
    private List<Conversation> colleagueConversationList;
    private List<Conversation> historyConversationList;
    private Context context;
    /**
     * Keyed by visitor track id; each ConversationWrap collects that visitor's conversations and
     * is the only source for the id lookups in getConversation and for the earlier and later
     * paging.
     */
    private Map<String, ConversationWrap> clientMap;
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile ConversationManager mInstance;
    /**
     * These load flags are only stored here; callers set them, and clearCversationCache resets all
     * three to false.
     */
    private boolean isLoadActiveConversation;
    private boolean isLoadColleagueConversation;
    private boolean isLoadHistoryConversation;
    private ConversationRepository mConversationRepository;

    private ConversationManager(Context context) {
        mConversationRepository = new ConversationRepositoryImpl();
        this.context = context;
        activeConversationList = new ArrayList<Conversation>();
        colleagueConversationList = new ArrayList<Conversation>();
        historyConversationList = new ArrayList<Conversation>();
        clientMap = new HashMap<String, ConversationWrap>();
        // The check runs right after the empty list is created, so at start the active list is
        // whatever list the repository returns from its stored conversations.
        if (CommonUtils.isEmpty(activeConversationList)) {
            activeConversationList = mConversationRepository.getConversationList();
        }
    }

    /**
     * Double-checked locking: the first check avoids the lock once the instance exists, and the
     * second check inside the lock stops two threads that both saw null from building two
     * managers. The application object is the context.
     */
    public static ConversationManager getInstance() {
        if (mInstance == null) {
            synchronized (ConversationManager.class) {
                if (mInstance == null) {
                    mInstance = new ConversationManager(MQApplication.getInstance());
                }
            }
        }
        return mInstance;
    }

    /**
     * 清空所有和对话相关的数据
     */
    public synchronized void clearCversationCache() {
        // Empties all three lists and the client map and sets every isLoad flag to false, so each
        // getter reports false until a caller sets it again.
        activeConversationList.clear();
        colleagueConversationList.clear();
        historyConversationList.clear();
        setIsLoadActiveConversation(false);
        setIsLoadHistoryConversation(false);
        setLoadColleagueConversation(false);
        clientMap.clear();
    }

    public void setReloadFlag() {
        // Sets static reload flags on the conversation screen, the active list fragment and the
        // history screen; nothing in this class reads them.
        ConversationActivity.mReloadMessageList = true;
        FragmentConversationList.reloadActiveConversationList = true;
        HistoryConversationActivity.isReloadHistoryConversationList = true;
    }

    /**
     * Null when no conversation for this track id has gone through addOrUpdateClient, or after
     * removeClient.
     */
    public ConversationWrap getClient(String track_id) {
        return clientMap.get(track_id);
    }

    /**
     * 获取所有的活跃对话集合
     *
     * @return
     */
    public List<Conversation> getActiveConversationList() {
        return activeConversationList;
    }

    /**
     * 获取所有的同事对话集合
     *
     * @return
     */
    public List<Conversation> getColleagueConversationList() {
        return colleagueConversationList;
    }

    /**
     * 获取所有的历史对话集合
     *
     * @return
     */
    public List<Conversation> getHistoryConversationList() {
        return historyConversationList;
    }

    /**
     * 添加单条对话到活跃对话表
     *
     * @param conversation
     */
    public synchronized boolean addConversationInActiveConversationList(Conversation conversation) {
        // Duplicate check by track id: if the visitor already has an active entry, nothing is
        // inserted and false is returned, so the caller can tell that the list did not change.
        for (Conversation temp : activeConversationList) {
            if (temp.getTrack_id().equals(conversation.getTrack_id())) {
                return false;
            }
        }

        // 添加一条对话，若最后一条消息内容不为空，则表示这是一个有效的消息，那么就将其未读消息数置为 1
        if (!TextUtils.isEmpty(conversation.getLast_msg_content())) {
            conversation.setUnreadCnt(1);
        }
        // The newest conversation goes to the head of the list.
        activeConversationList.add(0, conversation);
        return true;
    }

    /**
     * 添加单条对话到同事对话表, 替换已有的同一访客的对话
     *
     * @param conversation
     */
    public synchronized boolean addConversationInColleagueConversationList(Conversation conversation) {
        // Unlike the active list, an existing entry is replaced: every entry with this track id is
        // removed, then the new one is put at the head, so this method always returns true.
        for (Iterator<Conversation> iterator = colleagueConversationList.iterator(); iterator.hasNext(); ) {
            Conversation temp = iterator.next();
            if (temp.getTrack_id().equals(conversation.getTrack_id())) {
                iterator.remove();
            }
        }

        // 添加一条对话，若最后一条消息内容不为空，则表示这是一个有效的消息，那么就将其未读消息数置为 1
        if (!TextUtils.isEmpty(conversation.getLast_msg_content())) {
            conversation.setUnreadCnt(1);
        }
        colleagueConversationList.add(0, conversation);
        return true;
    }

    /**
     * Creates the visitor's wrap the first time the track id is seen, then adds the conversation
     * only if the wrap does not already contain it, so repeated calls with the same conversation
     * add it once.
     */
    public void addOrUpdateClient(Conversation conversation) {
        ConversationWrap clientConversationWrap = clientMap.get(conversation.getTrack_id());
        if (clientConversationWrap == null) {
            clientConversationWrap = new ConversationWrap();
            clientMap.put(conversation.getTrack_id(), clientConversationWrap);
        }
        if (!clientConversationWrap.isContain(conversation)) {
            clientConversationWrap.addConversation(conversation);
        }
    }

    public synchronized void removeActiveConversation(Conversation conversation) {
        // Removes the first element equal to the argument under Conversation.equals; nothing
        // happens when it is absent.
        activeConversationList.remove(conversation);
    }

    public synchronized void removeColleagueConversation(Conversation conversation) {
        colleagueConversationList.remove(conversation);
    }

    public synchronized void removeActiveConversation(int conversation_id) {
        // Removes only the first active entry with this id, then also clears that visitor's
        // ConversationWrap; the wrap itself stays in the map.
        for (Iterator<Conversation> iterator = activeConversationList.iterator(); iterator.hasNext(); ) {
            Conversation activeConversation = iterator.next();
            if (activeConversation.getId() == conversation_id) {
                iterator.remove();
                ConversationWrap clientConversationWrap = getClient(activeConversation.getTrack_id());
                if (clientConversationWrap != null) {
                    clientConversationWrap.clear();
                }
                break;
            }
        }
    }

    public synchronized void removeColleagueConversation(int conversation_id) {
        // Same as the active-list version: the first colleague entry with this id is removed and
        // the visitor's wrap is cleared.
        for (Iterator<Conversation> iterator = colleagueConversationList.iterator(); iterator.hasNext(); ) {
            Conversation colleagueConversation = iterator.next();
            if (colleagueConversation.getId() == conversation_id) {
                iterator.remove();
                ConversationWrap clientConversationWrap = getClient(colleagueConversation.getTrack_id());
                if (clientConversationWrap != null) {
                    clientConversationWrap.clear();
                }
                break;
            }
        }
    }

    /**
     * 同步对话数据，将相同的更新到原来的对话数据集合中
     *
     * @param currentConversationList
     */
    public synchronized List<Conversation> updateActiveConversation(List<Conversation> activeConversationList, List<Conversation> currentConversationList) {

        // 数据同步, 移除新数据中已不存在的旧对话
        for (Iterator<Conversation> oldConversationIterator = activeConversationList.iterator(); oldConversationIterator.hasNext(); ) {
            // The parameter activeConversationList hides the field of the same name, so this
            // pruning and the contains checks below act on the caller's list, while
            // getActiveConversationByTrackId further down reads the field. Membership is decided
            // by Conversation.equals.
            Conversation oldConversation = oldConversationIterator.next();
            // 如果新拉取的数据集合中不包含该对话，则将其移除
            if (!currentConversationList.contains(oldConversation)) {
                oldConversationIterator.remove();
            }
        }

        // Collects entries that are in the server list but not in the old list; they are returned
        // to the caller and are not inserted into any list here.
        List<Conversation> updateConversationList = new ArrayList<Conversation>();

        // 遍历接口刚拉过来的对话数据
        for (Conversation currentConversation : currentConversationList) {
            // 如果旧对话数据不包含该对话，则代表是新对话
            if (!activeConversationList.contains(currentConversation)) {
                updateConversationList.add(currentConversation);
                if (!TextUtils.isEmpty(currentConversation.getLast_msg_content())) {
                    currentConversation.setUnreadCnt(1);
                }
            } else {
                // For a conversation already known, the stored instance is looked up in the active
                // field by track id and updated in place; the equal object from the server list is
                // not kept.
                Conversation oldConversation = getActiveConversationByTrackId(currentConversation.getTrack_id());
                if (oldConversation != null && !TextUtils.isEmpty(currentConversation.getLast_msg_created_on_may_null())) {
                    // Both times are parsed as decimal longs, and a value that is not a number
                    // throws NumberFormatException, which ends the whole update. Example: old 1000
                    // and current 2000 means the old entry takes the new content and time, drops
                    // its cached messages and shows 1 unread. With both at 2000 the first test
                    // fails, and only the second condition can still trigger the update.
                    long oldLastMessageTime = Long.parseLong(oldConversation.getLast_msg_created_on());
                    long currentLastMessageTime = Long.parseLong(currentConversation.getLast_msg_created_on());

                    // 如果旧对话最后一次消息时间早于最新获取到的对话数据最后一次消息更新时间
                    // 则新的对话中最后一条消息的内容赋值到旧的对话中
                    // 旧对话最后一条消息为空, 新对话最后一条消息不为空
                    if (oldLastMessageTime < currentLastMessageTime
                            || TextUtils.isEmpty(oldConversation.getLast_msg_created_on_may_null()) && !TextUtils.isEmpty(currentConversation.getLast_msg_created_on_may_null())) {
                        oldConversation.setLast_msg_content(currentConversation.getLast_msg_content());
                        oldConversation.setLast_msg_created_on(currentConversation.last_msg_created_on);

                        // 新消息来了，清空原来旧消息
                        oldConversation.getMessageList().clear();

                        // 新消息来了，将当前旧对话的未读消息数置为 1
                        oldConversation.setUnreadCnt(1);
                    }

                }
            }
        }
        return updateConversationList;
    }

    /**
     * 使访客在线的数据前置排列
     *
     * @param conversationList
     */
    public void sortActiveConversationByOnlineState(List<Conversation> conversationList) {
        if (conversationList != null) {
            List<Conversation> onlineConversationList = new ArrayList<Conversation>();
            // Stable partition: online entries are pulled out in order and reinserted at the head,
            // so each group keeps its relative order. For example [A off, B on, C off, D on]
            // becomes [B, D, A, C]. The list is changed in place and must support iterator
            // removal.
            for (Iterator<Conversation> iterator = conversationList.iterator(); iterator.hasNext(); ) {
                Conversation conversation = iterator.next();
                if (conversation.is_client_online()) {
                    onlineConversationList.add(conversation);
                    iterator.remove();
                }
            }
            conversationList.addAll(0, onlineConversationList);
        }
    }

    /**
     * 通过访客唯一识别码和对话 id 获取对话
     *
     * @param track_id
     * @param id
     * @return
     */
    public Conversation getConversation(String track_id, int id) {
        // Null when the visitor has no wrap or the wrap holds no conversation with this id.
        ConversationWrap clientConversationWrap = clientMap.get(track_id);
        return getConversationFromClientById(clientConversationWrap, id);
    }

    /**
     * Among this visitor's conversations with an id below the given one, returns the one with the
     * largest id, which is the nearest lower id. It is null if there is no wrap or no lower id.
     * With ids 3, 5 and 8 and id 8, it returns 5.
     */
    private Conversation getLaterConversation(String track_id, int id) {
        ConversationWrap clientConversationWrap = clientMap.get(track_id);
        if (clientConversationWrap == null) {
            return null;
        }
        Conversation lastConversation = null;
        for (Conversation currentConversation : clientConversationWrap.getConversationList()) {
            if (currentConversation.getId() < id) {
                // The first candidate seeds the running best so that the comparison below has
                // something to compare against.
                if (lastConversation == null) {
                    lastConversation = currentConversation;
                }
                if (currentConversation.getId() > lastConversation.getId()) {
                    lastConversation = currentConversation;
                }
            }
        }
        return lastConversation;
    }

    /**
     * Steps downward count times, using each id found as the next bound and inserting at index 0,
     * so the result is in ascending id order. With ids 3, 5 and 8, id 9 and count 2, the result is
     * [5, 8]. Once no lower id remains, the remaining rounds add nothing, and a count of zero or
     * less gives an empty list.
     */
    public List<Conversation> getLaterConversationList(String track_id, int id, int count) {
        List<Conversation> resultList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Conversation conversation = getLaterConversation(track_id, id);
            if (conversation != null) {
                id = conversation.getId();
                resultList.add(0, conversation);
            }
        }
        return resultList;
    }

    /**
     * The mirror of getLaterConversation: among ids above the given one it returns the smallest,
     * so ids 3, 5 and 8 with id 3 give 5.
     */
    private Conversation getEarlierConversation(String track_id, int id) {
        ConversationWrap clientConversationWrap = clientMap.get(track_id);
        if (clientConversationWrap == null) {
            return null;
        }
        Conversation lastConversation = null;
        for (Conversation currentConversation : clientConversationWrap.getConversationList()) {
            if (currentConversation.getId() > id) {
                if (lastConversation == null) {
                    lastConversation = currentConversation;
                }
                if (currentConversation.getId() < lastConversation.getId()) {
                    lastConversation = currentConversation;
                }
            }
        }
        return lastConversation;
    }

    /**
     * Steps upward count times and appends, so this result is also in ascending order; ids 3, 5
     * and 8 with id 2 and count 2 give [3, 5].
     */
    public List<Conversation> getEarlierConversationList(String track_id, int id, int count) {
        List<Conversation> resultList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Conversation conversation = getEarlierConversation(track_id, id);
            if (conversation != null) {
                id = conversation.getId();
                resultList.add(conversation);
            }
        }
        return resultList;
    }

    /**
     * 根据访客唯一识别码, 获取其正在参与的对话
     *
     * @param track_id
     * @return
     */
    public Conversation getActiveConversationByTrackId(String track_id) {
        // A null or empty track id never matches, so it yields null; otherwise the first entry
        // with that track id is returned.
        for (Conversation conversation : activeConversationList) {
            if (!TextUtils.isEmpty(track_id) && track_id.equals(conversation.getTrack_id())) {
                return conversation;
            }
        }
        return null;
    }

    /**
     * 根据访客唯一识别码, 获取其正在参与的同事对话
     *
     * @param track_id
     * @return
     */
    public Conversation getColleagueConversationByTrackId(String track_id) {
        // Same rules as the active lookup, applied to the colleague list.
        for (Conversation conversation : colleagueConversationList) {
            if (!TextUtils.isEmpty(track_id) && track_id.equals(conversation.getTrack_id())) {
                return conversation;
            }
        }
        return null;
    }

    public Conversation getHistoryConversationByConversationId(int conversationId) {
        // Returns the first history entry with this conversation id, or null.
        for (Conversation conversation : historyConversationList) {
            if (conversationId == conversation.getId()) {
                return conversation;
            }
        }
        return null;
    }

    /**
     * 标记当前对话客户已经下线
     *
     * @param trackId
     */
    public synchronized boolean offlineConversation(String trackId) {
        // Returns false when the visitor has no active entry. The nested call to
        // removeActiveConversation locks the same object, which Java allows because monitors are
        // reentrant.
        Conversation offlineConversation = getActiveConversationByTrackId(trackId);
        if (offlineConversation == null || activeConversationList.size() <= 0) {
            return false;
        }
        // Marks the visitor offline and moves the entry to the end of the list.
        offlineConversation.setIs_client_online(false);
        removeActiveConversation(offlineConversation);
        activeConversationList.add(offlineConversation);
        return true;
    }

    /**
     * 标记当前同事对话客户已经下线
     *
     * @param trackId
     */
    public synchronized boolean offlineColleagueConversation(String trackId) {
        // Same as offlineConversation for the colleague list, including the reentrant nested lock.
        Conversation offlineConversation = getColleagueConversationByTrackId(trackId);
        if (offlineConversation == null || colleagueConversationList.size() <= 0) {
            return false;
        }
        offlineConversation.setIs_client_online(false);
        removeColleagueConversation(offlineConversation);
        colleagueConversationList.add(offlineConversation);
        return true;
    }

    /**
     * 从活跃对话列表中移除某个对话, 并将其添加进历史对话列表
     *
     * @param track_id
     * @return
     */
    public boolean removeFromActiveToHistoryConversationList(String track_id) {
        Log.d("devlog", "removeFromActiveToHistoryConversationList");
        // Only the inner removeActiveConversation call holds the instance lock; the lookup and the
        // history insert run outside it.
        Conversation offlineConversation = getActiveConversationByTrackId(track_id);
        if (offlineConversation != null) {
            offlineConversation.setIs_client_online(false);
            removeActiveConversation(offlineConversation);
            // The end time is the current clock time formatted by TimeUtils. The entry goes to the
            // head of history unless an equal entry is already there, and true is returned in
            // either case.
            offlineConversation.setEnded_on(TimeUtils.parseLongToTime(System.currentTimeMillis()));
            if (offlineConversation != null && !historyConversationList.contains(offlineConversation)) {
                historyConversationList.add(0, offlineConversation);
            }
            return true;
        }
        return false;
    }

    /**
     * 从同事对话列表中移除某个对话, 并标记其结束时间
     *
     * @param track_id
     * @return
     */
    public boolean removeFromColleagueConversation(String track_id) {
        // Unlike the active-to-history move, the conversation is not added to history; it only
        // leaves the colleague list, with its end time set on the object.
        Conversation offlineConversation = getColleagueConversationByTrackId(track_id);
        if (offlineConversation != null) {
            offlineConversation.setIs_client_online(false);
            removeColleagueConversation(offlineConversation);
            offlineConversation.setEnded_on(TimeUtils.parseLongToTime(System.currentTimeMillis()));
            return true;
        }
        return false;
    }

    /**
     * 从访客的对话集合中按对话 id 查找对话
     */
    private Conversation getConversationFromClientById(ConversationWrap clientConversationWrap, int id) {
        // A null wrap, or no matching id, gives null.
        if (clientConversationWrap != null) {
            for (Conversation conversation : clientConversationWrap.getConversationList()) {
                if (id == conversation.getId()) {
                    return conversation;
                }
            }
        }
        return null;
    }

    /**
     * 置顶活跃对话
     *
     * @param conversation
     */
    public synchronized void topActiveConversation(Conversation conversation) {
        // Finds the first stored entry equal to the argument and moves that stored instance to
        // index 0. It takes only the unread count from the argument, so a separate but equal
        // object can update the count. If no entry is equal, the list is unchanged.
        int fromPosition = -1;
        for (int i = 0; i < activeConversationList.size(); i++) {
            Conversation activeConversation = activeConversationList.get(i);
            if (activeConversation.equals(conversation)) {
                fromPosition = i;
                break;
            }
        }
        if (fromPosition != -1) {
            Conversation removeConversation = activeConversationList.remove(fromPosition);
            removeConversation.setUnreadCnt(conversation.getUnreadCnt());
            activeConversationList.add(0, removeConversation);
        }
    }

    /**
     * 置顶同事对话
     *
     * @param conversation
     */
    public synchronized void topColleagueConversation(Conversation conversation) {
        // Same as topActiveConversation, for the colleague list.
        int fromPosition = -1;
        for (int i = 0; i < colleagueConversationList.size(); i++) {
            Conversation activeConversation = colleagueConversationList.get(i);
            if (activeConversation.equals(conversation)) {
                fromPosition = i;
                break;
            }
        }
        if (fromPosition != -1) {
            Conversation removeConversation = colleagueConversationList.remove(fromPosition);
            removeConversation.setUnreadCnt(conversation.getUnreadCnt());
            colleagueConversationList.add(0, removeConversation);
        }
    }

    /**
     * 保存活跃对话数据
     */
    public synchronized void saveActiveConversation() {
        // An empty active list is not passed to the repository, so saving only happens when there
        // is something to write.
        if (!CommonUtils.isEmpty(activeConversationList)) {
            mConversationRepository.saveConversationList(activeConversationList);
        }
    }

    public List<Conversation> getUnreadConversationList() {
        // Any nonzero unread count qualifies, negatives included; the returned list is new but
        // holds the same Conversation objects.
        List<Conversation> unreadConversationList = new ArrayList<Conversation>();
        for (Conversation conversation : activeConversationList) {
            if (conversation.getUnreadCnt() != 0)
                unreadConversationList.add(conversation);
        }
        return unreadConversationList;
    }

    public List<Conversation> getColleagueUnreadConversationList() {
        // Same filter as getUnreadConversationList, over the colleague list.
        List<Conversation> unreadConversationList = new ArrayList<Conversation>();
        for (Conversation conversation : colleagueConversationList) {
            if (conversation.getUnreadCnt() != 0)
                unreadConversationList.add(conversation);
        }
        return unreadConversationList;
    }

    public boolean isLoadHistoryConversation() {
        return isLoadHistoryConversation;
    }

    public void setIsLoadHistoryConversation(boolean isLoadHistoryConversation) {
        this.isLoadHistoryConversation = isLoadHistoryConversation;
    }

    public boolean isLoadActiveConversation() {
        return isLoadActiveConversation;
    }

    public void setIsLoadActiveConversation(boolean isLoadActiveConversation) {
        this.isLoadActiveConversation = isLoadActiveConversation;
    }

    public boolean isLoadColleagueConversation() {
        return isLoadColleagueConversation;
    }

    public void setLoadColleagueConversation(boolean loadColleagueConversation) {
        isLoadColleagueConversation = loadColleagueConversation;
    }

    /**
     * After this, getClient and getConversation return null for the track id and the paging
     * methods return empty lists.
     */
    public void removeClient(String track_id) {
        clientMap.remove(track_id);
    }

    /**
     * Returns an empty string when the message has no content type, a fixed bracketed label for
     * photo, audio and file messages, and the raw content for any other type. For example, type
     * "audio" gives the audio label whatever the content.
     */
    public static String formatConversationLastContent(MMessage message) {
        // 获取最后一条消息的内容
        String lastMessageContent = "";
        // FIXME 这边应该处理一下富文本等其他非文本消息
        if (!TextUtils.isEmpty(message.getContent_type())) {
            switch (message.getContent_type()) {
                case "photo":
                    lastMessageContent = "[图片]";
                    break;
                case "audio":
                    lastMessageContent = "[语音]";
                    break;
                case "file":
                    lastMessageContent = "[文件]";
                    break;
                default:
                    lastMessageContent = message.getContent();
                    break;
            }
        }
        return lastMessageContent;
    }
}
