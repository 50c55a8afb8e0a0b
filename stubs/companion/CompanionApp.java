// Stand-in for the companion app, another program on the phone that is not available here. It
// answers the map's presence request (no extras) with its version in the int extra, the objects
// request (the float extra) with its points in "data" as lines "id,x,y,type,speed,dirtype,dir,
// comment", and keeps the EditUP broadcasts it receives in its point list. It ignores its own
// replies. The action and extra names are the ones the map computes, handed in by the caller.
package companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompanionApp extends BroadcastReceiver {
	public static final String EDIT_UP = "com.solvalix.StrelkaGPS.action.EditUP";

	private final String action;
	private final String extra;
	private final int version;
	public final List<String> points;

	public CompanionApp(String action, String extra, int version, List<String> points) {
		this.action = action;
		this.extra = extra;
		this.version = version;
		this.points = new ArrayList<String>(points);
	}

	public void register(Context context) {
		IntentFilter filter = new IntentFilter(action);
		filter.addAction(EDIT_UP);
		context.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (EDIT_UP.equals(intent.getAction())) {
			keep(intent);
			return;
		}
		Bundle extras = intent.getExtras();
		Intent reply = new Intent(action);
		if (extras == null || extras.isEmpty())
			reply.putExtra(extra, version);
		else if (extras.get(extra) instanceof Float)
			reply.putExtra("data", lines().getBytes(Charset.forName("UTF-8")));
		else
			return;
		context.sendBroadcast(reply);
	}

	private void keep(Intent edit) {
		long id = edit.getLongExtra("upointid", -1);
		if (id > 0)
			for (Iterator<String> it = points.iterator(); it.hasNext();)
				if (it.next().startsWith(id + ","))
					it.remove();
		if (edit.getIntExtra("del", 0) == 1)
			return;
		points.add(id + "," + edit.getDoubleExtra("lng", 0) + "," + edit.getDoubleExtra("lat", 0) + ","
				+ edit.getStringExtra("type") + "," + edit.getIntExtra("speed", 0) + ","
				+ edit.getIntExtra("dirtype", 0) + "," + edit.getIntExtra("dir", 0) + ","
				+ edit.getStringExtra("comment"));
	}

	private String lines() {
		StringBuilder sb = new StringBuilder();
		for (String point : points)
			sb.append(point).append('\n');
		return sb.toString();
	}
}
