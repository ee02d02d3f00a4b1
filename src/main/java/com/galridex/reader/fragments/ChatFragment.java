/*
 * Runs a live chat room for one item on Firestore. It signs in with a custom token and merges the
 * chat document "chats/{itemId}". It then registers snapshot listeners for the messages, for the
 * current user's block flag and for the admin chat-enabled flag. Everything hangs off mDocRef, so
 * onInitResponse and the calls it makes depend on the sign-in and merge having finished first.
 * Messages build up in mMessages, which the adapter displays. The two flags are passed to the host
 * through ChatListener. The host sends text through insertNewMessage, and onDestroy removes the
 * listeners.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.adapters.ChatMessageRecyclerAdapter;
import com.galridex.reader.entities.ChatMessage;
import com.ziaias.courses.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChatFragment extends Fragment {
    private RecyclerView mChatMessageRecyclerView;
    /**
     * Messages kept in "date" order as delivered by the snapshot listener; each adapter created
     * here is given this same list object.
     */
    private ArrayList<ChatMessage> mMessages = new ArrayList<>();
    private DocumentReference mDocRef;
    private String mItemId, mItemTitle, userName;
    private ProgressBar mProgressBar;
    /**
     * The registrations are kept so that onDestroy can detach each listener.
     */
    private ListenerRegistration mChatMessageEventListener, mBlockedUserEventListener;
    private ChatMessageRecyclerAdapter mChatMessageRecyclerAdapter;
    /**
     * Starts unblocked until the first server snapshot of the user document. insertNewMessage
     * checks it and drops messages while it is true.
     */
    private Boolean isBlocked = false;
    /**
     * Set only once the chat document merge completes, so updateChatUser writes nothing before the
     * chat exists.
     */
    private boolean updateChatUserFlag = false;
    private ApplicationLevel mApp;
    private ListenerRegistration mDisableChatListener;
    /**
     * Null until the first server-confirmed snapshot of the chat document arrives.
     */
    private Boolean isLiveChat;
    private ChatListener mListener;

    /**
     * Must be called before sign-in completes. updateBlockedUserView and the chat-enabled handler
     * call mListener directly.
     */
    public void setChatListener(ChatListener listener){
        mListener = listener;
    }


    public interface ChatListener{
        void disableChatByAdmin(boolean isLiveChat);
        void updateBlockedUserView(boolean isBlocked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.chat_fragment, container, false);
        mChatMessageRecyclerView = root.findViewById(R.id.chat_message_recycler_view);
        mProgressBar = root.findViewById(R.id.chat_progress_bar);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A retained instance survives configuration changes, so mDocRef, mMessages and the
        // listener registrations carry over, and onDestroy does not run on rotation.
        setRetainInstance(true);

        Bundle bundle = getArguments();
        // The arguments must hold these keys, and "FNAME" must be non-null because isEmpty is
        // called on it; an empty name becomes "Learner".
        mItemId = bundle.getString("ITEM_ID");
        mItemTitle = bundle.getString("ITEM_TITLE");
        userName = bundle.getString("FNAME");
        if (userName.isEmpty())
            userName = "Learner";
        String chatToken = bundle.getString("CHAT_TOKEN");
        mApp = ApplicationLevel.getInstance();


        // Once sign-in has set the chat document, after recreation only the views and user entry are
        // rebuilt; the Firestore listeners registered earlier are still live, so they are not added again.
        if (savedInstanceState != null && mDocRef != null) {
            updateChatUser();
            initChatroomRecyclerView();
            updateBlockedUserView();
        } else {
            init(chatToken);
        }

    }

    /**
     * Signs in with the default Firebase app. The completion listener is tied to the activity's
     * lifecycle. A failed sign-in leaves the spinner showing and sets nothing up. onInitResponse
     * runs when the merge completes, whether the write succeeded or failed.
     */
    private void init(String chatToken) {
        final Map<String, Object> data = new HashMap<>();
        data.put("name", mItemTitle);
        data.put("created", FieldValue.serverTimestamp());
        mProgressBar.setVisibility(View.VISIBLE);
        FirebaseAuth.getInstance().signInWithCustomToken(chatToken)
                .addOnCompleteListener(getActivity(), task -> {
                    if (task.isSuccessful()) {
                        mDocRef = FirebaseFirestore.getInstance()
                                .collection("chats")
                                .document(mItemId);
                        // The merge keeps fields this map does not contain, such as an admin-set
                        // "chatEnabled", while writing the name and creation time.
                        mDocRef.set(data, SetOptions.merge())
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        onInitResponse();
                                    }
                                });
                    }
                });
    }

    /**
     * Same flow as the single-argument init, but both the auth and the Firestore instance come
     * from the given FirebaseApp.
     */
    private void init(String chatToken, FirebaseApp secondFirebase) {
        final Map<String, Object> data = new HashMap<>();
        data.put("name", mItemTitle);
        data.put("created", FieldValue.serverTimestamp());
        mProgressBar.setVisibility(View.VISIBLE);
        FirebaseAuth.getInstance(secondFirebase)
                .signInWithCustomToken(chatToken)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            mDocRef = FirebaseFirestore.getInstance(secondFirebase)
                                    .collection("chats")
                                    .document(mItemId);
                            mDocRef.set(data, SetOptions.merge())
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            onInitResponse();
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * The order matters. The flag is set before updateChatUser so that it writes. The adapter is
     * created before getChatMessages because the message callback notifies it. The block view
     * first gets the default false value until the block listener reports.
     */
    final void onInitResponse() {
        mProgressBar.setVisibility(View.GONE);
        updateChatUserFlag = true;
        updateChatUser();
        initChatroomRecyclerView();
        updateBlockedUserView();
        checkForBlockedUsers();
        checkIfChatIsDisabledByAdmin();
        getChatMessages();
    }

    public void updateChatUser() {
        if (mDocRef == null) {
            return;
        }
        if (!updateChatUserFlag)
            return;
        Map<String, Object> data = new HashMap<>();
        data.put("name", userName);
        data.put("lastSeenTime", FieldValue.serverTimestamp());
        // Stores the user's name and last-seen time at "users/{userId}" under this chat, merging
        // with whatever that document already holds.
        mDocRef.collection("users")
                .document(ApplicationLevel.getInstance().getUserId_2())
                .set(data, SetOptions.merge());
    }

    private void getChatMessages() {
        // The first snapshot delivers every existing message as ADDED, so the list fills from
        // empty. Later snapshots carry only the changes.
        mChatMessageEventListener = mDocRef.collection("messages")
                .orderBy("date")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            return;
                        }

                        for (DocumentChange change : queryDocumentSnapshots.getDocumentChanges()) {
                            // MODIFIED changes fall through unhandled, so an edited message keeps
                            // its old content in the list.
                            switch (change.getType()) {
                                case ADDED:
                                    ChatMessage message = change.getDocument().toObject(ChatMessage.class);
                                    message.setId(change.getDocument().getId());
                                    mMessages.add(message);
                                    // Scrolls to the newest entry after each add; for example,
                                    // after three messages it scrolls to index 2.
                                    mChatMessageRecyclerView.smoothScrollToPosition(mMessages.size() - 1);
                                    break;
                                case REMOVED:
                                    String id = change.getDocument().getId();
                                    Iterator<ChatMessage> iterator = mMessages.iterator();
                                    while (iterator.hasNext()) {
                                        // Only the first message with the removed id is taken out.
                                        if (iterator.next().getId().equals(id)) {
                                            iterator.remove();
                                            break;
                                        }
                                    }
                                    mChatMessageRecyclerView.smoothScrollToPosition(mMessages.size() - 1);
                                    break;
                            }
                        }

                        // Notifies the adapter once per snapshot, after all of its changes have
                        // been applied.
                        mChatMessageRecyclerAdapter.notifyDataSetChanged();
                    }

                });
    }


    private void checkIfChatIsDisabledByAdmin() {
        // INCLUDE delivers an extra snapshot when a pending local write is confirmed. The
        // pending-writes check below then ignores the local copies and acts only on server state.
        mDisableChatListener = mDocRef.addSnapshotListener(MetadataChanges.INCLUDE, new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    return;
                }

                String source = documentSnapshot != null && documentSnapshot.getMetadata().hasPendingWrites()
                        ? "Local" : "Server";

                if (source.equalsIgnoreCase("Server")) {
                    if (documentSnapshot.exists()) {
                        Map<String, Object> data = documentSnapshot.getData();
                        // A chat document with no "chatEnabled" field counts as enabled.
                        if (data.containsKey("chatEnabled")) {
                            isLiveChat = (Boolean) data.get("chatEnabled");
                        } else {
                            isLiveChat = true;
                        }
                        mListener.disableChatByAdmin(isLiveChat);
                    }
                }

            }
        });
    }


    private void checkForBlockedUsers() {
        // Watches this user's entry in the chat. A missing "isBlocked" field means not blocked,
        // and only server-confirmed snapshots change the flag.
        mBlockedUserEventListener = mDocRef.collection("users")
                .document(mApp.getUserId_2())
                .addSnapshotListener(MetadataChanges.INCLUDE, new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            return;
                        }

                        String source = documentSnapshot != null && documentSnapshot.getMetadata().hasPendingWrites()
                                ? "Local" : "Server";

                        if (source.equalsIgnoreCase("Server")) {
                            if (documentSnapshot.exists()) {
                                Map<String, Object> data = documentSnapshot.getData();
                                if (data.containsKey("isBlocked")) {
                                    isBlocked = (Boolean) data.get("isBlocked");
                                } else {
                                    isBlocked = false;
                                }
                                updateBlockedUserView();
                            }
                        }
                    }
                });
    }

    private void updateBlockedUserView() {
        mListener.updateBlockedUserView(isBlocked);
    }

    private void initChatroomRecyclerView() {
        // Each call makes a fresh adapter over the same list, so a recreated view shows the
        // messages already received.
        mChatMessageRecyclerAdapter = new ChatMessageRecyclerAdapter(mMessages, mApp.getUserId_2(), getContext());
        mChatMessageRecyclerView.setAdapter(mChatMessageRecyclerAdapter);
        mChatMessageRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mChatMessageRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The list's bottom edge moved up, as when the keyboard opens. After 100 ms it
                // scrolls to the last message, if there is one.
                if (bottom < oldBottom) {
                    mChatMessageRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mMessages.size() > 0) {
                                mChatMessageRecyclerView.smoothScrollToPosition(
                                        mChatMessageRecyclerView.getAdapter().getItemCount() - 1);
                            }

                        }
                    }, 100);
                }
            }
        });
    }

    /**
     * Needs mDocRef to be set by a completed sign-in and a non-null msg. Blocked users and empty
     * strings send nothing.
     */
    public void insertNewMessage(String msg) {
        if (isBlocked) {
            return;
        }

        if (!msg.equals("")) {
            // Removes every system line separator, so on a system using "\n", "hi\nthere" is
            // stored as "hithere".
            String replaced = msg.replaceAll(System.getProperty("line.separator"), "");
            CollectionReference messageRef = mDocRef.collection("messages");
            Map<String, Object> data = new HashMap<>();
            // A server timestamp is used, so the "date" ordering in getChatMessages follows server
            // time.
            data.put("date", FieldValue.serverTimestamp());
            data.put("txt", replaced);
            data.put("uname", userName);
            data.put("uid", mApp.getUserId_2());
            messageRef.add(data)
                    .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {
                            //new chat added
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // The failure can arrive after the fragment is detached, when there is
                            // no context to show a toast.
                            if (getContext() != null) {
                                Toast.makeText(getContext(), "Message could not be sent", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * With the instance retained, this runs only on a real destroy, not on rotation, so the
     * listeners stay live across rotations.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChatMessageEventListener != null) {
            mChatMessageEventListener.remove();
        }
        if (mBlockedUserEventListener != null) {
            mBlockedUserEventListener.remove();
        }
        if (mDisableChatListener != null) {
            mDisableChatListener.remove();
        }
    }
}
