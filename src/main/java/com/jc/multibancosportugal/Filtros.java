package com.jc.multibancosportugal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.List;
import java.util.Vector;

/**
 * Lets the user pick the bank whose cash machines the map shows, or all of them.
 */
public class Filtros extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filtros);

		// The bank codes the map knows
		List<String> bancos = new Vector<String>();
		bancos.add("Todos");
		bancos.add("CGD");
		bancos.add("NOVOBANCO");
		bancos.add("CREDITOAGRICOLA");
		bancos.add("SANTANDER");
		bancos.add("MONTEPIO");
		bancos.add("MILLENIUMBCP");
		bancos.add("BPI");
		bancos.add("BANCOPOPULAR");

		final Spinner lista = (Spinner)findViewById(R.id.spinner1);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, bancos);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lista.setAdapter(dataAdapter);
		// Preselects the current filter by finding its position in the list, so the list must hold
		// every code that filtro_banco can carry.
		lista.setSelection(bancos.indexOf(Map_Activity.filtro_banco));

		Button btnOk = (Button)findViewById(R.id.btnfiltrook);
		btnOk.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Stores the code text itself rather than the position, so the map works from the
				// bank code.
				Map_Activity.filtro_banco = String.valueOf(lista.getSelectedItem());
				Filtros.this.finish();
			}
		});

		Button btnCancel = (Button)findViewById(R.id.btnfiltroCancel);
		btnCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Filtros.this.finish();
			}
		});
	}
}
