/*
 * Turns each saved data check task into background jobs and schedules, one pair for each check
 * cycle used by its entry rows. A validator first requires a task number and at least one check
 * item row. When the operation transaction begins, each task in turn has its previous jobs and
 * plans deleted. Its check items are then grouped by cycle, and the new jobs are saved before the
 * plans. The plans find their jobs again through the shared number pattern number@appnum@cycle.
 * That lookup only works because the jobs are already saved.
 */
package kd.macc.sca.opplugin.checkdata;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang.time.DateUtils;

public class CheckDataTaskSavePlugin extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(CheckDataTaskSavePlugin.class);

	/**
	 * Which task definition id is set on the jobs depends on whether appnum is "sca". The same id
	 * is used in deleteJobAndPlan to find the old jobs.
	 */
	private static final String SCHEDULE_TASK_DEFINEID_SCA = "0XEI354RX9JS";
	private static final String SCHEDULE_TASK_DEFINEID_ACA = "0Z7UEFC=CX+/";

	private static final String SCHEDULE_TASK_CLASSNAME = "kd.macc.sca.business.checkdata.CheckDataDispatchTask";

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				DynamicObject data = null;
				for (ExtendedDataEntity dataEntity : dataEntities) {
					data = dataEntity.getDataEntity();
					if (StringUtils.isEmpty(data.getString("number"))) {
						// An empty number is reported with addMessage, whereas an empty entry list
						// is reported with addErrorMessage.
						this.addMessage(dataEntity,  ResManager.loadKDString("请填写“编号”", "CheckDataTaskSavePlugin_3", "macc-sca-opplugin"));
					}

					DynamicObjectCollection entry = data.getDynamicObjectCollection("entryentity");
					if (entry.size() == 0) {
						this.addErrorMessage(dataEntity,  ResManager.loadKDString("“检查项”分录不能为空。", "CheckDataTaskSavePlugin_1", "macc-sca-opplugin"));
					}
				}
			}
		});
	}

	/**
	 * 操作事务开启前触发
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		for (DynamicObject task : e.getDataEntities()) {
			try{
				// Runs in its own new transaction, separate from the operation's transaction; a failure
				// rolls back this task's deletes and saves and is passed on.
				try(TXHandle handler = TX.beginNew()){
					try{
						// 处理定时作业和计划
						deleteJobAndPlan(task);
						// 获取当前检查分组
						Map<String,String> taskGroup = getCurTaskGroup(task);
						// 创建作业
						DynamicObject[] scheduleJob = createNewScheduleJob(task,taskGroup);
						doSaveOp(scheduleJob, "sch_job");
						// 创建计划
						DynamicObject[] schedulePlan = scheduleDynamicObject(task,taskGroup);
						doSaveOp(schedulePlan, "sch_schedule");
					}catch (Exception e2) {
						handler.markRollback();
						throw e2;
					}
				}
			}catch(ParseException e1){
				// Only a date parse failure lands here. It is logged, and the loop goes on to the
				// next task. A failed save throws KDBizException, which is not caught here and so
				// stops the operation.
				logger.error("数据检查执行失败："+e1.getMessage());
			}
		}
	}

	private DynamicObject[] scheduleDynamicObject(DynamicObject task,
			Map<String,String> taskGroup) throws ParseException {
		Map<String,String> jobInfo = getJobInfo(task.getString("number")+"@"+task.getString("appnum"),taskGroup.keySet());
		List<DynamicObject> schedule = new ArrayList<>(16);
		for(Map.Entry<String, String> entry:taskGroup.entrySet()){
			DynamicObject schedulePlan = BusinessDataServiceHelper.newDynamicObject("sch_schedule");
			schedulePlan.set("txtdesc", task.get("description") + "@" + entry.getKey());
			schedulePlan.set("repeatmode", getCycle(entry.getKey()));
			// Cycle "A" gets a repeat count of 12, which matches its plan of firing every 12
			// hours. Every other cycle gets 1.
			schedulePlan.set("cyclenum", "A".equals(entry.getKey())?12:1);
			// Uses the same number@appnum@cycle pattern as the job, for example "T01@sca@B", so
			// the job lookup below finds a match.
			schedulePlan.set("number", task.get("number")+"@"+task.getString("appnum")+"@"+entry.getKey());
			schedulePlan.set("name", task.get("name") + "@" +entry.getKey());
			// If no saved job has this number, the map returns null and the plan is saved with no
			// job.
			schedulePlan.set("job", jobInfo.get(task.get("number")+"@"+task.getString("appnum")+"@"+entry.getKey()));
			Calendar cal = Calendar.getInstance();
			// Builds today's year-month-day with a 1-based month, so the start time is midnight of
			// the current day.
			schedulePlan.set("starttime", parseDate(cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH)+1)+"-"+cal.get(Calendar.DATE)));
			schedulePlan.set("endtime", parseDate("2099-12-31"));
			schedulePlan.set("plan", getPlan(entry.getKey()));
			schedulePlan.set("status", task.getBoolean("status")?"1":"0");
			schedule.add(schedulePlan);
		}
		return schedule.toArray(new DynamicObject[0]);
	}



	/**
	 * 获取频率
	 */
	private String getCycle(String cycle){
		switch(cycle){
			case "A":return "h";
			case "B":return "d";
			case "C":return "w";
			case "D":return "m";
			case "E":return "n";
			default: return "w";
		}
	}

	/**
	 * 获取计划
	 * @param cycle 频率
	 */
	private String getPlan(String cycle){
		switch(cycle){
			// Cycle "A" fires at minutes 0 of hours 0 and 12. Cycles "B" and "D" and any unknown
			// cycle all fire daily at midnight.
			case "A":return "0 0 0/12 * * ?";
			case "B":return "0 0 0 * * ?";
			// Weekly on today's weekday; Calendar and Quartz both count from 1 = Sunday.
			case "C":return String.format("0 0 0 ? * %s", Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
			case "D":return "0 0 0 * * ?";
			case "E":Calendar cal = Calendar.getInstance();
					 // Cycle "E" fires once, at midnight on today's day, month and year, because
					 // the cron year field pins it to the current year.
					 return String.format("0 0 0 %s %s ? %s", cal.get(Calendar.DATE), cal.get(Calendar.MONTH)+1, cal.get(Calendar.YEAR));
			default: return "0 0 0 * * ?";
		}
	}

	/**
	 * 获取当前检查分组
	 */
	private Map<String, String> getCurTaskGroup(DynamicObject task) {
		Map<String,String> result = new HashMap<>();
		DynamicObjectCollection entrys = task.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entrys) {
			String cycle = entry.getString("opcycle");
			String val = result.get(cycle);
			// Joins the check item ids of each cycle with "@". Rows (B,101), (B,102), (C,103) give
			// {B:"101@102", C:"103"}, which becomes one job and one plan for B and one for C.
			result.put(cycle, val!=null?val+"@"+entry.getString("checkitem.id"):entry.getString("checkitem.id"));
		}
		return result;
	}

	/**
	 * 创建作业数据包
	 */
	private DynamicObject[] createNewScheduleJob(DynamicObject task,
			Map<String, String> taskGroup) {
		List<DynamicObject> job = new ArrayList<>(16);
		String appNum = task.getString("appnum");
		for (Map.Entry<String, String> entry : taskGroup.entrySet()) {
			DynamicObject scheduleJob = BusinessDataServiceHelper.newDynamicObject("sch_job");
			scheduleJob.set("number", task.get("number") + "@" + appNum+"@"+entry.getKey());
			scheduleJob.set("name", task.get("name") + "@" +entry.getKey());
			scheduleJob.set("jobtype", JobType.BIZ);
			scheduleJob.set("taskclassname", "sca".equals(appNum)?SCHEDULE_TASK_DEFINEID_SCA:SCHEDULE_TASK_DEFINEID_ACA);
			scheduleJob.set("classname", SCHEDULE_TASK_CLASSNAME);
			scheduleJob.set("runbyuser", task.getLong("operator.id"));
			scheduleJob.set("status", task.getBoolean("status")?"1":"0");
			scheduleJob.set("runconcurrent",Boolean.TRUE);
			// Besides the JSON params, the task number is also stored as a parameter row in the
			// job's own entry collection.
			DynamicObject paramEntry = scheduleJob.getDynamicObjectCollection("entryentity").addNew();
			paramEntry.set("paramname", "number");
			paramEntry.set("paramvalue", task.getString("number"));

			Map<String,String> params = new HashMap<String,String>();
			params.put("number", task.getString("number"));
			// The value is the "@"-joined id list of this cycle, so each job checks only its own
			// cycle's items.
			params.put("checkitem", entry.getValue());
			String paramStr = JSON.toJSONString(params);
			scheduleJob.set("params",paramStr);
			job.add(scheduleJob);
		}
		return job.toArray(new DynamicObject[0]);
	}

	/**
	 * 执行保存操作
	 */
	private void doSaveOp(DynamicObject[] obj, String objType) {
		OperationResult saveResult = OperationServiceHelper.executeOperate(
				"save", objType,
				obj, null);
		if (!saveResult.isSuccess()) {
			throw new KDBizException(String.format( ResManager.loadKDString("数据检查任务保存失败：%s", "CheckDataTaskSavePlugin_2", "macc-sca-opplugin")
					,saveResult.getAllErrorOrValidateInfo().get(0).getMessage()));
		}
	}

	/**
	 * 获取定时作业
	 * @param billNo 作业编号前缀
	 * @param group 检查分组
	 */
	private Map<String,String> getJobInfo(String billNo,Set<String> group){
		Map<String,String> result = new HashMap<String,String>();
		// Builds the full job numbers, for example prefix "T01@sca" with groups {B,C} gives
		// "T01@sca@B" and "T01@sca@C", and keys the found job ids by number.
		Set<String> billNos = new HashSet<>(group.size());
		for (String gp : group) {
			billNos.add(billNo+"@"+gp);
		}
		QFilter qfNumber = new QFilter("number","in",billNos);

		QFilter qfJobType = new QFilter("jobtype","=",JobType.BIZ);
		DynamicObjectCollection job = QueryServiceHelper.query("sch_job", "number,id", new QFilter[] {qfNumber,qfJobType});
		for (DynamicObject jo : job) {
			result.put(jo.getString("number"), jo.getString("id"));
		}
		return result;
	}

	private Date parseDate(String string) throws ParseException {
		if (string == null) {
			return null;
		}
		// Parses with the yyyy-MM-dd pattern. A month or day without a leading zero, as built in
		// scheduleDynamicObject, is still accepted.
		return DateUtils.parseDate(string, new String[]{"yyyy-MM-dd"});
	}

	private void deleteJobAndPlan(DynamicObject task) {
		String appNum = task.getString("appnum");
		Set<String> taskNumbers = new HashSet<>(1);
		taskNumbers.add(task.getString("number"));
		// The numbers returned by CheckDataTaskHelper for this task and app are used as the number
		// filter for both deletes.
		Set<String> numbers = CheckDataTaskHelper.getTaskNumbers(taskNumbers,appNum);
		QFilter qfNumber = new QFilter("number","in",numbers);
		DeleteServiceHelper.delete("sch_schedule", new QFilter[]{qfNumber});

		QFilter qfJobType = new QFilter("jobtype","=",JobType.BIZ);
		QFilter qfTaskClassName = new QFilter("taskclassname","=","sca".equals(appNum)?SCHEDULE_TASK_DEFINEID_SCA:SCHEDULE_TASK_DEFINEID_ACA);
		QFilter qfClassName = new QFilter("classname","=",SCHEDULE_TASK_CLASSNAME);
		// Jobs must also match the business job type, the app's task definition id and the
		// dispatch class name, so other jobs that happen to share a number are left alone.
		DeleteServiceHelper.delete("sch_job", new QFilter[] {qfNumber,qfJobType,qfTaskClassName,qfClassName});
	}

}
