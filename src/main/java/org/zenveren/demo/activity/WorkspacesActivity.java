/*
 * Lets the user pick the current workspace from the session's workspace list, shown as a
 * single-choice list with the current one checked. A tap hands the chosen workspace to
 * WorkspaceHelper, which reports back through the WorkspaceListener methods: success shows a toast
 * and closes the screen, failure shows an error and keeps it open.
 */
package org.zenveren.demo.activity;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.swagger.client.model.Workspace;

import java.util.List;

import org.zenveren.demo.Session;
import org.zenveren.demo.helper.WorkspaceHelper;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GuiUtil;

public class WorkspacesActivity extends ListActivity implements WorkspaceHelper.WorkspaceListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.initActivity(this);

        // Restores the shared Session first, since both the list and the checked row are built
        // from it.
        if(savedInstanceState != null) {
            Session.restore((Session)savedInstanceState.getSerializable("Session"));
        }

        WorkspaceAdapter adapter = new WorkspaceAdapter(this, Session.getSession().getWorkspaces());
        getListView().setAdapter(adapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        Session session = Session.getSession();
        // Finds the current workspace in the same list the adapter shows, so the index matches its
        // row.
        int i = session.getWorkspaces().indexOf(session.getCurrentWorkspace());
        getListView().setItemChecked(i, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("Session", Session.getSession());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the session list directly because the adapter was built over that
        // same list.
        Workspace workspace = Session.getSession().getWorkspaces().get(position);
        WorkspaceHelper helper = new WorkspaceHelper();
        helper.switchToWorkspace(workspace, this);
    }

    public class WorkspaceAdapter extends ArrayAdapter<Workspace> {
        public WorkspaceAdapter(Context context, List<Workspace> workspaces) {
            super(context, android.R.layout.simple_list_item_single_choice, workspaces);
        }

        /**
         * Reuses a recycled row when one is given and shows the workspace name as the row text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Workspace workspace = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            }

            TextView textView = (TextView)convertView.findViewById(android.R.id.text1);
            textView.setText(workspace.getWorkspaceName());
            return convertView;
        }
    }

    @Override
    public void onSwitchToWorkspaceCompleted(Workspace workspace) {
        Toast.makeText(this, "Switched to workspace: "+workspace.getWorkspaceName(), Toast.LENGTH_LONG).show();
        // Closing returns to the previous screen once the switch is done.
        finish();
    }

    @Override
    public void onSwitchToWorkspaceFailed(String errorMessage) {
        GuiUtil.showError(this, "Could not switch workspaces. "+errorMessage);
    }
}
