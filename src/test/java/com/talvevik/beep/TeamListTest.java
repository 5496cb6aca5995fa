/*
 * Checks the team list that is reached from the main screen's team selection. Each row must show
 * the team's name, an on or off icon and its counts. A pull to refresh must bring in a team made
 * in the meantime, and a tap on a row must open the main screen for that team and make it the
 * current team. text and icon read single views of a row.
 */
package com.talvevik.beep;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvevik.beep.server.BeepServer;
import com.talvevik.beep.ui.MainActivity;
import com.talvevik.beep.ui.TeamActivity;

import org.junit.Test;

public class TeamListTest extends AppTestBase {
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(View row) {
		// The shadow reports which drawable resource the image was made from, so the result can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(R.id.selected_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theDrawersTeamListShowsTheTeamsAndATapOpensThatTeam() {
		// Index 0 serves as the admin account for the teams created below.
		int[] ids = signedInWithTeam("Kitchen");
		int cellar = BeepServer.createTeam(ids[0], "Cellar");
		BeepServer.addItem(cellar, BeepServer.addCategory(cellar, "Wine", 7), "Merlot", "1", "2030-01-01");
		MainActivity main = launch(MainActivity.class);
		waitFor(() -> screenText(main).contains("Kitchen"));
		main.findViewById(R.id.team_selection).performClick();
		TeamActivity teams = next(main);
		RecyclerView list = teams.findViewById(R.id.recyclerview);
		waitFor(() -> list.getChildCount() == 2);

		View kitchen = list.getChildAt(0);
		View row = list.getChildAt(1);
		assertEquals("Kitchen", text(kitchen, R.id.team_name));
		assertEquals(R.drawable.team_on, icon(kitchen));
		assertEquals("Cellar", text(row, R.id.team_name));
		assertEquals(R.drawable.team_off, icon(row));
		// Cellar has one category, one item and its one member, so each count reads 1.
		assertEquals("1 1 1", text(row, R.id.team_categories) + " " + text(row, R.id.team_products) + " "
				+ text(row, R.id.team_members));

		// Garage is made after the list has loaded, so it can only appear once the pull reloads
		// the list.
		BeepServer.createTeam(ids[0], "Garage");
		MainScreenTest.pull(teams.findViewById(R.id.swipeRefreshLayout));
		waitFor(() -> screenText(teams).contains("Garage"));

		list.getChildAt(1).performClick();
		MainActivity cellarMain = next(teams);
		waitFor(() -> screenText(cellarMain).contains("Merlot"));
		// GlobalData.teamId is compared as an Integer object, hence the boxing of cellar.
		assertEquals(Integer.valueOf(cellar), GlobalData.teamId);
	}
}
