/*
 * Serves attachment files over REST under /rest/upload, covering upload, delete, download, local
 * existence check, image preview, listing by business entity, and Aliyun OSS signed direct upload
 * and its callback. Most handlers pass the request to FileUploadUtils, AttachRowService or
 * AliyunOssUtil and wrap the result in R. previewImg instead reads attachment metadata as JSON
 * from the Redis hash "uploadFile" and chooses the storage backend from attachType. Failures in
 * cancel, check_download, list_data and the OSS endpoints are turned into R.ERROR responses, while
 * upload, download and previewImg let exceptions propagate.
 */
package com.bellerex.upload.controller;

import com.alibaba.fastjson.JSON;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.upload.domain.Attachment;
import com.bellerex.upload.service.AttachBlobEntityService;
import com.bellerex.upload.service.AttachRowService;
import com.bellerex.upload.utils.aliyun.AliyunOssUtil;
import com.bellerex.upload.utils.builder.FileUploadUtils;
import com.bellerex.upload.utils.minio.MinioUtil;
import com.bellerex.util.view.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 附件公共处理器
 *
 */
@RestController("baseUploadController")
@RequestMapping(value = "/rest/upload")
public class UploadController {
    /**
     * Shared by upload, cancel, download and check_download, which hand all of their storage work
     * to it.
     */
    @Autowired
    FileUploadUtils utils;

    //Minio文件服务工具类
    @Autowired
    private MinioUtil minioUtil;

    @Autowired
    private AliyunOssUtil aliyunOssUtil;

    @Autowired
    AttachRowService attachRowService;

    @Autowired
    private AttachBlobEntityService attachBlobEntityService;

    /**
     * Only previewImg reads this template, looking up the hash "uploadFile" field by image id and
     * expecting a JSON string of an Attachment.
     */
    @Resource(name = "redisTemplate")
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * 附件上传入库
     *
     * @param request
     * @param response
     * @throws Exception
     */
    @RequestMapping(value = "/", method = {RequestMethod.POST}, name = "附件上传接口")
    public void upload(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // These headers must be set before the writer below is obtained and flushed, since headers
        // cannot change once the response is committed.
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Access-Control-Allow-Methods", "POST");
        response.setHeader("Access-Control-Allow-Credentials", "true");
        response.setHeader("Access-Control-Allow-Headers", "Origin, No-Cache, X-Requested-With, If-Modified-Since, Pragma, Last-Modified, Cache-Control, Expires, Content-Type, X-E4M-With");
        // The Attachment is serialized with fastjson and written as the raw body, not wrapped in R
        // like the other endpoints.
        Attachment attach = utils.upload(request);
        // Must come before getWriter, because the servlet writer keeps the encoding in effect when
        // it is first obtained.
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(JSON.toJSONString(attach));
    }

    /**
     * 删除指定附件
     * 该接口未作安全性校验
     *
     * @param dbid 附件id
     */
    @RequestMapping(method = {RequestMethod.DELETE}, value = "/cancel/{dbid}", name = "删除指定附件")
    public R cancel(@PathVariable("dbid") String dbid) {
        try {
            // Any failure is logged and reduced to a bare R.ERROR, so the caller gets no reason.
            utils.cancelFileUpload(dbid);
            return R.SUCCESS();
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("附件删除出现异常！", e);
            return R.ERROR();
        }
    }

    /***
     * 附件下载接口
     * 该接口未作安全性校验, 存在被 无用扫描,攻击的风险
     * @param dbid
     * @param response
     * @param request
     * @throws Exception
     */
    @RequestMapping(method = {RequestMethod.POST}, value = "/download/{dbid}", name = "附件下载")
    public void download(@PathVariable("dbid") String dbid, HttpServletResponse response, HttpServletRequest request) throws Exception {
        // The helper writes the file straight to the response, so this method returns nothing
        // itself.
        utils.download(dbid, response, request);
    }

    /***
     * 附件检测代码
     * @param dbid
     * @param request
     */
    @RequestMapping(method = {RequestMethod.GET}, value = "/check_download/{dbid}", name = "检查本地附件是否存在")
    public R check_download(@PathVariable("dbid") String dbid, HttpServletRequest request) {
        // The web root's real path is passed on so the check can resolve files stored locally
        // under it.
        String webPath = request.getSession().getServletContext().getRealPath("/");
        try {
            boolean exsits = utils.check(dbid, webPath);
            // A missing file and a failed check both return code 1001, so clients can tell them
            // apart only by the message.
            if (!exsits) {
                return R.ERROR(1001, "文件不存在");
            }
            return R.SUCCESS();
        } catch (Exception e) {
            return R.ERROR(1001, "附件检查出现异常！");
        }
    }

    /***
     *
     * 附件图片预览接口
     * @param imgId 图片id
     * @param response response
     * @param request request
     * @throws Exception
     */
    @RequestMapping(method = {RequestMethod.POST}, value = "/previewImg/{imgId}", name = "附件图片预览接口")
    public void previewImg(@PathVariable("imgId") String imgId, HttpServletResponse response, HttpServletRequest request)
            throws Exception {
        // The type is fixed as JPEG whatever the stored format, and it is set before any bytes are
        // written.
        response.setContentType("image/jpeg");
        String webpath = request.getSession().getServletContext()
                .getRealPath("/");
        // Drops the trailing separator so that appending a file name that starts with one works,
        // e.g. "/srv/app/" becomes "/srv/app", then plus "/img/a.jpg".
        webpath = webpath.substring(0, webpath.length() - 1);
        // When nothing parses from Redis, attch is null and the response ends with no body.
        String json = (String) redisTemplate.opsForHash().get("uploadFile", imgId);
        Attachment attch = JSON.parseObject(json, Attachment.class);
        if (attch != null) {
            String type = attch.getAttachType();
            OutputStream os = response.getOutputStream();
            InputStream is = null;
            // attachType picks the source: "1" is a local file under the web root, "0" a database
            // blob, "2" MinIO, and "3" Aliyun OSS.
            if ("1".equals(type)) {
                if (Files.exists(Paths.get(webpath + attch.getFileName()))) {
                    is = Files.newInputStream(Paths.get(webpath + attch.getFileName()));
                } else {
                    //打印错误日志
                    LoggerBox.EXCEPTION_LOGGER.record("图片文件不存在!");
                    // Only logs and returns, leaving the image body empty.
                    return;
                }
            } else if ("0".equals(type)) {
                is = new ByteArrayInputStream(attachBlobEntityService.getById(attch.getBlobEntityId()).getAttachContent());
            } else if ("2".equals(type)) {
                is = minioUtil.download(attch.getBucketName(), attch.getFileName());
            } else if ("3".equals(type)) {
                // Uses the util's configured bucket rather than the attachment's bucketName, then
                // streams from the temporary URL.
                URL url = aliyunOssUtil.getTempURL(aliyunOssUtil.getBucketName(), attch.getFileName());
                is = url.openStream();
            }

            // Copies in 512-byte chunks until read returns 0 or -1, and an unknown type leaves is
            // null so nothing is copied.
            byte[] buff = new byte[512];
            int bytesRead;
            try {
                if (is != null) {
                    while ((bytesRead = is.read(buff)) > 0) {
                        os.write(buff, 0, bytesRead);
                    }
                }
            } finally {
                // The finally block closes both streams even when the copy throws.
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        }
    }

    /***
     * 根据业务实体信息获取相关附件
     * @param className 实体名称
     * @param fieldName 附件属性名称
     * @param entityId  实体id
     */
    @RequestMapping(method = {RequestMethod.GET}, value = "/{className}/{fieldName}/{entityId}", name = "根据业务实体信息获取相关附件")
    public R list_data(@PathVariable("className") String className, @PathVariable("fieldName") String fieldName, @PathVariable("entityId") String entityId) {
        try {
            List<Attachment> list = attachRowService.getAttachmentList(className, fieldName, entityId);
            Map result = new HashMap();
            List arr = new ArrayList<>();
            // Appending at arr.size() is a plain append, so the list keeps the service's order.
            list.forEach((att) -> arr.add(arr.size(), att));
            result.put("data", arr);
            return R.SUCCESS(result);
        } catch (Exception e) {
            // The map's toString becomes the error text, such as one holding statusCode=500
            // INTERNAL_SERVER_ERROR and the exception message.
            Map jsonObject = new HashMap();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR);
            jsonObject.put("errorMessage", e.getMessage());
            LoggerBox.EXCEPTION_LOGGER.record("附件查询出现异常！", e);
            return R.ERROR(HttpStatus.INTERNAL_SERVER_ERROR.value(), jsonObject.toString());
        }
    }

    /**
     * 客户端获取服务端签名接口
     *
     * @param request
     * @param response
     */
    @ResponseBody
    @GetMapping(value = "ossGetSign", name = "oss服务端签名直传请求接口")
    public R ossGetSign(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Whatever signing data the util returns is passed back inside R.SUCCESS.
            return R.SUCCESS(aliyunOssUtil.ossGetSign(request, response));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("oss回调方法出现异常", e);
            return R.ERROR();
        }
    }

    /**
     * OSS calls this after a signed direct upload, and the util's result goes back inside
     * R.SUCCESS.
     */
    @ResponseBody
    @PostMapping(value = "ossCallBack", name = "oss服务端签名直传并设置上传回调接口")
    public R ossCallBack(HttpServletRequest request, HttpServletResponse response) {

        try {
            return R.SUCCESS(aliyunOssUtil.ossCallBack(request, response));
        } catch (Exception e) {
            // The error text is an org.json string with code "500", while the R code itself is
            // 1001.
            JSONObject json = new JSONObject();
            json.put("code", "500");
            json.put("msg", "oss回调方法出现异常");
            LoggerBox.EXCEPTION_LOGGER.record("oss回调方法出现异常", e);
            return R.ERROR(1001, json.toString());
        }
    }

}
