// Starts and stops the stand-ins for the servers that cannot be reached here (sign-in, platform,
// push), sharing the state loaded from data.json, for running and testing the app.
package standin;

public class StandIns {
	public final StandInData m_data;
	public final SsoStandIn m_sso;
	public final PlatformStandIn m_platform;
	public final PushStandIn m_push;

	public StandIns(StandInData data, int sso_port, int platform_port, int lbs_port, int gate_port) throws Exception {
		m_data = data;
		m_sso = new SsoStandIn(data, sso_port);
		m_platform = new PlatformStandIn(data, platform_port);
		m_push = new PushStandIn(lbs_port, gate_port);
	}

	// all on their default ports, with the data of DATA_FILE
	public static StandIns startAll() throws Exception {
		return new StandIns(StandInData.load(StandInData.DATA_FILE), SsoStandIn.DEFAULT_PORT,
				PlatformStandIn.DEFAULT_PORT, PushStandIn.DEFAULT_LBS_PORT, PushStandIn.DEFAULT_GATE_PORT);
	}

	public void stop() {
		m_sso.stop();
		m_platform.stop();
		m_push.stop();
	}
}
