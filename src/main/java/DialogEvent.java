/**
 * A Region created with code 12 that holds dialog text, option labels, the speaking Actor and
 * integer values.
 */
public final class DialogEvent extends Region {
   String text = "";
   String[] options = null;
   Actor speaker;
   int[] values;
   

   DialogEvent(int type,String text,String[] options,Actor speaker, int[] values) {
		super(12);
		this.text = text;
		this.options = options;
		this.speaker = speaker;
		this.values = values;
   }
}
