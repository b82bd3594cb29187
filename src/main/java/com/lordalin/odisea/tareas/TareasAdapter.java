/*
 * List adapter that draws each Tarea through its toString in a one-line row.
 */
package com.lordalin.odisea.tareas;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class TareasAdapter extends ArrayAdapter<Tarea> {

	/**
	 * The same list object the adapter edits, so reading it shows the current rows.
	 */
	final ArrayList<Tarea> tareas;

	public TareasAdapter( Context context, ArrayList<Tarea> tareas ) {
		super( context, android.R.layout.simple_list_item_1, tareas );
		this.tareas = tareas;
	}
}
