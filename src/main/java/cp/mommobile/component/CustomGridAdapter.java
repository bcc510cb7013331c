package cp.mommobile.component;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import cp.mommobile.activity.R;

/**
 * Griglia del contratto: ogni cella e' un'etichetta con il suo valore modificabile.
 */
public class CustomGridAdapter extends BaseAdapter {

	private Context context;
	private String[] labels;
	private String[] values;

	/**
	 * @param values null (carta vuota) lascia le celle vuote, pronte per scrivere un contratto
	 */
	public CustomGridAdapter(Context context, String[] labels, String[] values) {
		this.context = context;
		this.labels = labels;
		if (values == null) {
			values = new String[labels.length];
			Arrays.fill(values, "");
		}
		this.values = values.clone();
	}

	/**
	 * @return I valori delle celle come modificati, nell'ordine delle etichette
	 */
	public String[] getContrattoFromGrid() {
		return values.clone();
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return values[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new cell each time, so that each EditText keeps writing to its own position.
		View cell = LayoutInflater.from(context).inflate(R.layout.edit_contratto, parent, false);
		((TextView) cell.findViewById(R.id.label)).setText(labels[position]);
		EditText value = (EditText) cell.findViewById(R.id.value);
		value.setText(values[position]);
		value.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				values[position] = s.toString();
			}
		});
		return cell;
	}
}
