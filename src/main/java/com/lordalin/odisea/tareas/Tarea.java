/*
 * Immutable task row holding the server's code and the text the list shows; the empty-list
 * placeholder has a null code.
 */
package com.lordalin.odisea.tareas;

public class Tarea {

	private final String codigo;
	private final String texto;

	public Tarea( String codigo, String texto ) {
		this.codigo = codigo;
		this.texto = texto;
	}

	public String getCodigo() {
		return codigo;
	}

	// The text that the task's row shows
	@Override
	public String toString() {
		return texto;
	}
}
