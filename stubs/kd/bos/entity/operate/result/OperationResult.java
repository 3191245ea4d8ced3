// Stand-in for the host platform's operation result: the messages of the entities that failed.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<OperateInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        return infos.isEmpty();
    }

    public List<OperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public static class OperateInfo {

        private final String message;

        public OperateInfo(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
