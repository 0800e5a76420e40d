package org.zenveren.demo.helper;

import android.view.View;

import io.swagger.client.model.EditTemplateField;

import java.util.Date;

/**
 * Represents a field on a form. Holds the template field and view for the screen. It also has a field
 * for the current value and a value for the connected object
 *
 */

public class FieldHelper {

	private EditTemplateField templateField;
	private View valueView;
	private String currentValue;
	private String stringValue;
	private Date dateValue;

	public EditTemplateField getTemplateField() {
		return templateField;
	}

	public void setTemplateField(EditTemplateField templateField) {
		this.templateField = templateField;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}

	public View getValueView() {
		return valueView;
	}

	public void setValueView(View valueView) {
		this.valueView = valueView;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public Date getDateValue() {
		return dateValue;
	}

	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
	}
}
