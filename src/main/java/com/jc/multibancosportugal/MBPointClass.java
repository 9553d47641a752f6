/*
 * Plain holder for one cash machine, filled through setters. The fields are package-private, and
 * only id and banco have getters.
 */
package com.jc.multibancosportugal;

/**
 * A cash machine from the server: a bank's (balcao, with its banco code) or a plain multibanco.
 */
public class MBPointClass {
	int id;
	boolean balcao;
	double latitude;
	double longitude;
	String banco;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setBalcao(boolean balcao) {
		this.balcao = balcao;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getBanco() {
		return banco;
	}

	public void setBanco(String banco) {
		this.banco = banco;
	}
}
