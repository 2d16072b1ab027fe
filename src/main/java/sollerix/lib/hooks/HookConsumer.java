/*
 * Receives a hook token via setHooks; HookToken declares no members.
 */
package sollerix.lib.hooks;

public interface HookConsumer {
	interface HookToken {

	}

	void setHooks(HookToken token);
}
