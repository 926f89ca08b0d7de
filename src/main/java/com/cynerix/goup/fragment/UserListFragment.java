/*
 * Lists every stored user by loading each ID from UserManager into a UserListAdapter. Tapping a
 * row makes that user the session user, first disconnecting the current device if a different user
 * was in session, and then replaces the content area with UserFragment. A long press remembers the
 * row's tag view and shows a yes/no dialog from a builder prepared once in onCreateView; yes
 * deletes that row through the adapter. The select button asks the host listener to show the menu.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.adapter.UserListAdapter;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.List;

public class UserListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "UserListFragment";
    private UserListAdapter la;
    /**
     * Built once by setUpPromptBuilder and reused for every long press; only its message is reset
     * before it is shown.
     */
    private AlertDialog.Builder builder;

    /**
     * User IDs in the order UserManager returns them; the adapter's rows are built in that same
     * order.
     */
    private List<Integer> userIdList;

    private ListView userListView;
    /**
     * Tag of the row that was last long-pressed. The confirm listener reads its position, so it is
     * set before the dialog is shown.
     */
    private UserListAdapter.TagView tagViewOnLongClick;

    //region initialization setting UI functions

    private void updateTextViews() {
        updateTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();

        view = inflater.inflate(R.layout.sc_user_list, container, false);

        Button selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);

        if (listener != null) {
            listener.setTabBarVisibility(View.GONE);
        }

        // The prompt builder has to exist before any long press calls promptDeleteDialog; the
        // title update runs last.
        setUpUserList();
        setUpPromptBuilder();
        updateTextViews();
        return view;
    }

    private void setUpUserList() {
        userListView = (ListView) findViewById(R.id.listView);

        userIdList = UserManager.getInstance().getAllUserIDs();

        List<User> userList = new ArrayList<>();
        for (int i = 0; i < userIdList.size(); ++i) {
            User user = UserManager.getInstance().loadUser(userIdList.get(i));
            userList.add(user);
        }

        // Without a context no adapter or listeners are set, so the list stays empty and does not
        // respond to taps.
        if (context != null) {
            Settings settings = Session.getInstance().settings;
            // Falls back to default Settings when the session has none, so the adapter always
            // receives a settings object.
            if (settings == null) {
                settings = new Settings();
            }

            la = new UserListAdapter( context, userList, settings );
            DLog.e("DLog", "Adapter count:" + la.getCount());

            userListView.setAdapter( la );

            userListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    tagViewOnLongClick = (UserListAdapter.TagView) view.getTag();
                    DLog.e( "DLog", "onItemLongClickListener... " + tagViewOnLongClick.getName() );

                    promptDeleteDialog();

                    // Returning true consumes the long press, so the normal item click is not
                    // delivered as well.
                    return true;
                }
            });

            userListView.setOnItemClickListener( this );

            DLog.e(TAG, "userlistview selected index:" + userListView.getSelectedItemPosition() + ", count:" + userListView.getAdapter().getCount() + "\ncheck mode:" + userListView.getChoiceMode());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row holds a User, so the item at the tapped position is cast directly.
        User user = (User)userListView.getItemAtPosition(position);
        DLog.e(TAG, "user id:" + user.userID + ", user name:" + user.firstName + " " + user.lastName);

        User savedUser = Session.getInstance().user;
        // Choosing a different user drops the current device connection; tapping the user already
        // in session keeps it.
        if (savedUser != null && savedUser.userID != user.userID)
            DeviceManager.getInstance().disconnectCurrentDevice();

        if (user != null) {
            // Stores the chosen ID as the preferred user and reloads it, so UserFragment opens
            // with this user in session.
            Session.getInstance().setPreferenceUserID(user.userID);
            Session.getInstance().loadUser();
        }

        // Swaps the user screen into contentFragment, in place of this list.
        UserFragment userFragment = new UserFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace( R.id.contentFragment, userFragment);
        transaction.commit();
    }

    /**
     * Scans every row and checks the one whose user ID matches the session user; nothing happens
     * when the list is empty or no user is loaded.
     */
    private void resetPosition() {
        BaseAdapter adapter = (BaseAdapter)userListView.getAdapter();
        User targetUser = Session.getInstance().user;
        if (adapter.getCount() > 0 && targetUser != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                User user = (User)adapter.getItem(i);
                if (user.userID == targetUser.userID) {
                    userListView.clearFocus();
                    userListView.setItemChecked(i, true);
                    adapter.notifyDataSetChanged();
                    DLog.e(TAG, "index " + i + " should be selected, actually selected index:" + userListView.getSelectedItemPosition());
                }
            }
        }
    }

    private void setUpPromptBuilder() {
        builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.popup_yes, popUpOKClickListener)
                .setNegativeButton(R.string.popup_no, null);
    }

    //endregion

    //region Listeners

    private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onShowMenu();
        }
    };

    private void promptDeleteDialog() {
        // Only the message changes on each call; the yes and no buttons were attached once in
        // setUpPromptBuilder.
        builder.setMessage(getResources().getText(R.string.really_to_delete));
        builder.show();
    }

    private DialogInterface.OnClickListener popUpOKClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // Deletes the row at the position stored on the long-pressed tag view, then refreshes
            // the title.
            UserListAdapter adapter = (UserListAdapter) userListView.getAdapter();
            adapter.deleteItem(tagViewOnLongClick.getPosition());
            updateTextViews();
        }
    };

    //endregion
}
