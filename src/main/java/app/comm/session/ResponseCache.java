package app.comm.session;

import b.f.i_2;

import java.util.List;

public class ResponseCache {
	public final i_2<List<DataException>> responses = new i_2<>(10);
	}
