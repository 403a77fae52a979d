package com.mivorio.dev614544.app620622;

import org.junit.rules.ExternalResource;

import station.StationServer;

/** Runs the station stand-in on its port, for the tests of one class ({@code @ClassRule}) or each test ({@code @Rule}). */
public class StationRule extends ExternalResource {
	public final StationServer server = new StationServer(StationServer.PORT);

	@Override
	protected void before() throws Throwable {
		server.start();
	}

	@Override
	protected void after() {
		try {
			server.stop();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}
}
