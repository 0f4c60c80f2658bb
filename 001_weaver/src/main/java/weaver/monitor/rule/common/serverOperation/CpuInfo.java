/*
 * One CPU sample row keyed by id and ip, holding infoTime text, totalCpu, pCpu, pName and pid;
 * Lombok generates the rest.
 */
package weaver.monitor.rule.common.serverOperation;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CpuInfo {
    private int id;
    private String infoTime;
    private float totalCpu;
    private float pCpu;
    private String pName;
    private int pid;

    /**
     * These are written by hand so that JavaBeans tooling sees a property named pCpu, where
     * Lombok's getPCpu would be read as PCpu; Lombok then skips its own version because the names
     * match ignoring case.
     */
    public float getpCpu() {
        return pCpu;
    }

    public void setpCpu(float pCpu) {
        this.pCpu = pCpu;
    }

    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }
    private String ip;
}
