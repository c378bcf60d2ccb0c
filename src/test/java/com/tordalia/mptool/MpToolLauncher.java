/*
 * Starts the app through MpToolHost with lo's MAC as its Wi-Fi MAC and prints the start toast, the
 * saved interface name and the menu rows. If the screen property is set, it then clicks that row
 * and prints either the refusal toast or every view on the opened screen. It is run through the
 * test runner only because Robolectric needs one to host the app.
 */
package com.tordalia.mptool;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's run command: starts the app under Robolectric, its host here, and prints what it
 * shows; with -Dscreen=N it then clicks menu row N and prints that screen. Not a test: the plain
 * test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class MpToolLauncher {
	@Test
	public void run() throws Exception {
		MpToolHost.setWifiMac(MpToolHost.interfaceMac("lo"));
		ActivityController<RtkMpToolActivity> main = MpToolHost.start();
		Context app = RuntimeEnvironment.getApplication();
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		// Reads the interface name that the start sequence saved, using the same preference file
		// and key as the activity test.
		System.out.println("ifname: " + app.getSharedPreferences("mp_settings", Context.MODE_PRIVATE).getString("ifname", ""));
		ListView menu = (ListView) main.get().findViewById(android.R.id.list);
		for (int row = 0; row < menu.getAdapter().getCount(); row++) {
			System.out.println("menu row " + row + ": " + menu.getAdapter().getItem(row));
		}

		String screen = System.getProperty("screen");
		if (screen != null) {
			// Clears the start toast, so any toast printed below comes from the menu click.
			ShadowToast.reset();
			ActivityController<ArticleActivity> article = MpToolHost.openScreen(main.get(), Integer.parseInt(screen));
			if (article == null) {
				System.out.println("refused: " + ShadowToast.getTextOfLatestToast());
			} else {
				System.out.println("screen " + screen + ":");
				print(article.get().findViewById(android.R.id.content), "  ");
				// The screen is destroyed before the main activity, so its teardown runs while the
				// app is still up.
				article.destroy();
			}
		}
		main.destroy();
	}

	/** Prints each view that has an id, with what a person sees on it. */
	private static void print(View view, String indent) {
		// Views without an id and the content root itself are not printed, but their children
		// still are.
		if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
			String line = indent + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId());
			if (view instanceof TextView) {
				TextView tv = (TextView) view;
				line += ": text \"" + tv.getText() + "\"" + (tv.getHint() != null ? ", hint \"" + tv.getHint() + "\"" : "");
			} else if (view instanceof Spinner) {
				Spinner sp = (Spinner) view;
				line += ": \"" + sp.getSelectedItem() + "\" of " + sp.getCount() + " (" + sp.getPrompt() + ")";
			}
			System.out.println(line + (view.isEnabled() ? "" : " [disabled]"));
		}
		// A Spinner is a ViewGroup, but its children are adapter rows, so they are skipped; its
		// own line already shows the selection. Children keep the same indent, so the output is a
		// flat list.
		if (view instanceof ViewGroup && !(view instanceof Spinner)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
