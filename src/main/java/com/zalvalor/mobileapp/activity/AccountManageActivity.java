/*
 * Lists the stored accounts, lets the user make one the active (master) account or delete it
 * through a dialog, and hides the add-account row once three accounts exist. The adapter is built
 * on m_list_model, and getData refills that same list from PersonDAO before notifyDataSetChanged.
 * onResume does this reload and then refreshStatus, so returning from AddAccountActivity shows a
 * newly added account. The dialog's switch and delete callbacks change the database first, then
 * reload the list.
 */
package com.zalvalor.mobileapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvalor.common.global.JBossInterface;
import com.zalvalor.common.global.UserTrackAnalysis;
import com.zalvalor.mobileapp.Adapter.AccountManageListAdapter;
import com.zalvalor.mobileapp.Dialog.AccountManageDialog;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.service.MsgNotifyService;
import com.zalvalor.mobileapp.sqlite.PersonDAO;
import com.zalvalor.mobileapp.sqlite.PersonDAO.PersonInfo;

import java.util.ArrayList;
import java.util.List;

public class AccountManageActivity extends FragmentActivity implements AccountManageDialog.NoticeDialogListener {

    private static final String TAG = "AccountManageActivity";
    private Button back_button;
    private TextView title_text_view;
    private ListView mcontentList;
    private AccountManageListAdapter m_adapter = null;
    /**
     * The adapter holds this exact instance, so it is only cleared and refilled and never
     * reassigned; a new list would leave the adapter showing stale rows.
     */
    private List<PersonInfo> m_list_model;
    private PersonDAO m_person_dao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_account_manage);

        m_list_model = new ArrayList<PersonInfo>();
        m_adapter = new AccountManageListAdapter(this, R.layout.item_list_medium_account_manage, m_list_model);
        mcontentList = (ListView) findViewById(R.id.account_manage_list);
        mcontentList.setAdapter(m_adapter);
        mcontentList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AccountManageDialog dialog = new AccountManageDialog();

                Bundle args = new Bundle();
                // The dialog gets the row position and passes it back to onSwitchClick or
                // onDeleteClick, which index m_list_model with it.
                args.putInt("index", position);
                args.putString("name", m_list_model.get(position).m_user_name);

                // Any m_master value above zero counts as master, so 1 and 2 both give true.
                if (m_list_model.get(position).m_master > 0) {
                    args.putBoolean("master", true);
                }
                else {
                    args.putBoolean("master", false);
                }

                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "AccountManageDialog");
            }
        });

        // Created here so that onResume, which runs after onCreate, can call getData and
        // refreshStatus with it.
        m_person_dao = new PersonDAO(this);

        UserTrackAnalysis.click(this, "AccountManager");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Reloading on every resume picks up accounts added or removed while another activity was
        // in front.
        if (null != m_adapter) {
            getData();
            m_adapter.notifyDataSetChanged();
        }

        refreshStatus();
    }

    private void refreshStatus() {
        RelativeLayout add_account = (RelativeLayout) findViewById(R.id.add_account);
        // For example, a count of 3 hides the row; after a delete brings it to 2, onDeleteClick
        // calls this again and the row shows.
        if (m_person_dao.getCount() >= 3) {
            add_account.setVisibility(View.GONE);
        } else {
            add_account.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //添加账号
    public void addAccount(View v){
        startActivity(new Intent().setClass(this, AddAccountActivity.class));

        UserTrackAnalysis.click(this, "Login");
    }

    /**
     * Replaces the contents with the current database rows but keeps the same list object that the
     * adapter holds.
     */
    private void getData() {
        m_list_model.clear();
        List<PersonInfo> persons = m_person_dao.queryAll();
        m_list_model.addAll(persons);
    }

    @Override
    public void onSwitchClick(int position) {
        // Demotes whatever account getMaster returns before promoting the chosen one. If there is
        // no master, only the promotion runs. If the chosen row is already master, it is reset to
        // 0 and then set back to 1 through its own list object.
        PersonInfo old_master = m_person_dao.getMaster();
        if(old_master != null){
            old_master.m_master = 0;
            m_person_dao.update(old_master);
        }
        // The position indexes the list as it was loaded when the dialog opened.
        PersonInfo person = m_list_model.get(position);
        person.m_master = 1;
        m_person_dao.update(person);
        JBossInterface.getUserBaseInfo(this, person);

        //在切换账号后开启MsgNotify service
        startService(new Intent(this, MsgNotifyService.class));

        // Reloads so that each row's m_master flag matches the database.
        getData();
        m_adapter.notifyDataSetChanged();

        UserTrackAnalysis.click(this, "SwitchAccount");
    }

    @Override
    public void onDeleteClick(int position) {
        PersonInfo person = m_list_model.get(position);
        // Deletes by user id and not by position; the reload and refreshStatus that follow can
        // bring the add row back.
        m_person_dao.delete(person.m_user_id);
        getData();
        m_adapter.notifyDataSetChanged();

        UserTrackAnalysis.click(this, "Logout");

        refreshStatus();
    }

}
