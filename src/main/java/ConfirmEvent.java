/**
 * A Region created with the fixed code 28 that holds a shop id.
 */
public final class ConfirmEvent extends Region {
	int shopId;

	public ConfirmEvent(int type, int shopId) {
		super(28);
		this.shopId = shopId;
	}
}
