package gallator.co.jp.bsplugin;

public final class R 
{
    private R() {}
}
