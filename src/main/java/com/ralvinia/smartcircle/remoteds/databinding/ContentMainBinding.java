/*
 * Base data-binding class for the main content layout. It keeps final references to the layout's
 * labels, panels, two EditText inputs, three spinners, an icon and a Toolbar, plus a nullable
 * Boolean visible variable. ContentMainBindingImpl supplies the views from its mapped bindings
 * array and implements setVisible, which flags the binding dirty so that the next executeBindings
 * passes the value to LayoutAdapters.applyFlag on an inner ConstraintLayout that has no field
 * here.
 */
package com.ralvinia.smartcircle.remoteds.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

public abstract class ContentMainBinding extends ViewDataBinding {
  public final TextView firstLabel;

  public final TextView secondLabel;

  public final TextView thirdLabel;

  public final LinearLayout firstPanel;

  public final LinearLayout secondPanel;

  public final LinearLayout thirdPanel;

  public final LinearLayout fourthPanel;

  public final EditText inputOne;

  /**
   * ContentMainBindingImpl fills this from the view with id mediaRelative.
   */
  public final RelativeLayout contentLayout;

  public final LinearLayout fifthPanel;

  public final LinearLayout sixthPanel;

  public final TextView fourthLabel;

  public final TextView fifthLabel;

  public final TextView sixthLabel;

  public final LinearLayout seventhPanel;

  public final LinearLayout eighthPanel;

  public final LinearLayout ninthPanel;

  public final LinearLayout tenthPanel;

  public final EditText inputTwo;

  public final AppCompatImageView iconImage;

  /**
   * ContentMainBindingImpl fills this from slot 0 of its bindings array, one of the two slots
   * without an id entry.
   */
  public final Toolbar footerPanel;

  public final Spinner firstSpinner;

  public final Spinner secondSpinner;

  public final Spinner thirdSpinner;

  public final TextView statusLabel;

  /**
   * May be null; ContentMainBindingImpl treats null as false when it binds.
   */
  protected Boolean visible;

  /**
   * Fields are assigned in parameter order; ContentMainBindingImpl passes 0 as the local field
   * count, since it observes no fields.
   */
  protected ContentMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView firstLabel, TextView secondLabel, TextView thirdLabel, LinearLayout firstPanel,
      LinearLayout secondPanel, LinearLayout thirdPanel, LinearLayout fourthPanel,
      EditText inputOne, RelativeLayout contentLayout, LinearLayout fifthPanel,
      LinearLayout sixthPanel, TextView fourthLabel, TextView fifthLabel, TextView sixthLabel,
      LinearLayout seventhPanel, LinearLayout eighthPanel, LinearLayout ninthPanel,
      LinearLayout tenthPanel, EditText inputTwo, AppCompatImageView iconImage,
      Toolbar footerPanel, Spinner firstSpinner, Spinner secondSpinner, Spinner thirdSpinner,
      TextView statusLabel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.firstLabel = firstLabel;
    this.secondLabel = secondLabel;
    this.thirdLabel = thirdLabel;
    this.firstPanel = firstPanel;
    this.secondPanel = secondPanel;
    this.thirdPanel = thirdPanel;
    this.fourthPanel = fourthPanel;
    this.inputOne = inputOne;
    this.contentLayout = contentLayout;
    this.fifthPanel = fifthPanel;
    this.sixthPanel = sixthPanel;
    this.fourthLabel = fourthLabel;
    this.fifthLabel = fifthLabel;
    this.sixthLabel = sixthLabel;
    this.seventhPanel = seventhPanel;
    this.eighthPanel = eighthPanel;
    this.ninthPanel = ninthPanel;
    this.tenthPanel = tenthPanel;
    this.inputTwo = inputTwo;
    this.iconImage = iconImage;
    this.footerPanel = footerPanel;
    this.firstSpinner = firstSpinner;
    this.secondSpinner = secondSpinner;
    this.thirdSpinner = thirdSpinner;
    this.statusLabel = statusLabel;
  }

  /**
   * ContentMainBindingImpl stores the value, sets dirty bit 1, notifies observers and requests a
   * rebind; null is allowed.
   */
  public abstract void setVisible(Boolean visible);
}
