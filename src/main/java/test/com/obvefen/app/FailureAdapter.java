/*
 * Array adapter over FailureSimulatorActivity's failures that renders each one as a checkable row
 * showing its name and selected flag.
 */
package test.com.obvefen.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

import test.com.obvefen.R;

/**
 * Rows of failure_list_item: the failure's name, checked when it is the selected one.
 */
public class FailureAdapter extends ArrayAdapter<FailureSimulatorActivity.Failure> {

  private final int layout;

  public FailureAdapter(Context context, int layout, List<FailureSimulatorActivity.Failure> failures) {
    super(context, layout, failures);
    this.layout = layout;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      // Recycled rows are reused; because the text and the check are both set every time, a reused
      // row never keeps another failure's state.
      convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
    }
    FailureSimulatorActivity.Failure failure = getItem(position);
    CheckedTextView nameView = (CheckedTextView) convertView.findViewById(R.id.failureNameTextView);
    nameView.setText(failure.failureName);
    nameView.setChecked(failure.selected);
    return convertView;
  }
}
