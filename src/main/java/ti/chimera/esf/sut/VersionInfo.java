package ti.chimera.esf.sut;

/**
 * Build strings reported by the target software.
 */
public interface VersionInfo
{
    public String getBuildCopyright();

    public String getBuildVersion();

    public String getBuildInfo();

    public String getBuildDate();

    public String getBuildTime();
}
