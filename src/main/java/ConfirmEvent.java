public final class ConfirmEvent extends Region {
	int shopId;

	public ConfirmEvent(int type, int parm2) {
		super(28);
		this.shopId = parm2;
	}
}
