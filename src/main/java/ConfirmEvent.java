public final class ConfirmEvent extends Region {
	public ConfirmEvent(int type, int parm2) {
		super(28);
	}
}
