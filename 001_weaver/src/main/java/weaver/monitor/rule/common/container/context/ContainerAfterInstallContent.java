/*
 * Lists the steps run after a container install and decides from install configuration whether
 * each step is skipped.
 */
package weaver.monitor.rule.common.container.context;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.constant.InstallConfigConstant;

public class ContainerAfterInstallContent {
      /**
       * Builds the key "containerInstallAfter." + stepName + ".skip"; for example, DEPLOY_HELM
       * looks up "containerInstallAfter.deployHelm.skip". StringUtils.equals accepts null, so a
       * missing value returns false, and only the exact value "1" skips the step.
       */
      public static boolean needSkip(ContainerAfterInstallStep step){
            String value = InstallConfigConstant.getValue("containerInstallAfter." + step.getStepName() + ".skip");
            return StringUtils.equals(value,"1");
      }
      /**
       * ALL is step 0. The steps from 4.1 to 4.5 are sub-steps of DEPLOY_E10_APPLICATION, which is
       * step 4.
       */
      public enum ContainerAfterInstallStep{
          /**
           * 全部
           */
          ALL(0,"all"),
          /**
           * 解压
           */
          UNZIP(1,"unzip"),
          /**
           * 部署helm
           */
          DEPLOY_HELM(2,"deployHelm"),
          /**
           * 密钥
           */
          SECRET(3,"secret"),
          /**
           * 部署e10应用
           */
          DEPLOY_E10_APPLICATION(4,"deployE10Application"),

          /**
           * 设置默认存储类
           */
          SET_STORAGE_CLASS(4.1,"setStorageclass"),

          /**
           * 应用存储资源
           */
          APPLY_STORAGE_YAML(4.2,"applyStorageYaml"),
          /**
           * 设置values.yaml
           */
          SET_VALUES_YAML(4.3,"setValuesYaml"),
           /**
           * 执行helm命令
           */
          HELM_INSTALL(4.4,"helmInstall"),

          /**
           * pod是否启动成功
           */
          CHECK_POD_READY(4.5,"checkPodReady");

          /**
           * A double is used so that sub-steps like 4.1 sort between 4 and the next whole step.
           */
          private final double step;
          private final String stepName;

          ContainerAfterInstallStep(double step,String  stepName) {
              this.step = step;
              this.stepName = stepName;
          }

          public double getStep() {
              return step;
          }

          public String getStepName() {
              return stepName;
          }
      }
}
