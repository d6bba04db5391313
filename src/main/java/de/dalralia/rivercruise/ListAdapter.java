/*
 * Lists Model items with a headline and a subline. For Station items the subline is replaced by
 * the distance to the river mouth, in km or miles as chosen by a preference.
 */
package de.dalralia.rivercruise;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.dalralia.rivercruise.model.Model;
import de.dalralia.rivercruise.model.Model.Station;

import java.util.List;
import java.util.Locale;

class ListAdapter<T extends Model> extends ArrayAdapter<T> {

	private final Context ctx;
	
	public ListAdapter(Context ctx, List<T> objects) {
		super(ctx.getApplicationContext(), R.layout.adapter_list, R.id.tv_headline, objects);
		
		this.ctx = ctx;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(ctx.getApplicationContext(), R.layout.adapter_list, null);
		}
		
		final Model model = getItem(position);
		
		String
			headline = model.getHeadline(),
			subline;
		
		if (model instanceof Station) {
			double dist = ((Station)model).getDistanceToMouth();
			
			if (Preferences.shouldDisplayDistancesInKm(ctx))
				subline = "Distance to mouth: "+dist+" km";
			else
				subline = String.format(Locale.US, "Distance to mouth: %.2f miles", dist/1.609344f);
		}
		else
			subline = model.getSubline();
		
		((TextView)convertView.findViewById(R.id.tv_headline)).setText(headline);
		((TextView)convertView.findViewById(R.id.tv_subline)).setText(subline);
		
		return convertView;
	}

}
