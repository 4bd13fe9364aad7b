public final class Choice  {
    public int index = -1;
    public int count;
    public boolean locked;
    public boolean selected;
    public Monster data;
    public int parentIndex = -1;
}
