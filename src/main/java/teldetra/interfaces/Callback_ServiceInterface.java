/*
 * Declares four callbacks, each receiving one string of data from the web side.
 */
package teldetra.interfaces;

public interface Callback_ServiceInterface
{
	public void TeldeTraWebResponse(String psData);
	public void TeldeTraWebGameInfo(String psData);
	public void TeldeTraWebResponseLogin(String psData);
	public void TeldeTraWebGamePlayAgain(String psData);
}
