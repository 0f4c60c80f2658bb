package hotswap;

/**
 * How the managed environment is deployed: front end on its own servers (SEPARATED) or together with
 * nginx (MERGED).
 */
public enum EnvDeployMode {
    SEPARATED,
    MERGED
}
