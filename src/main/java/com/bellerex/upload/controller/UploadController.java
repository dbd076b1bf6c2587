/*
 * Exposes HTTP endpoints under /rest/upload for uploading, cancelling, downloading, checking,
 * previewing and listing attachments, plus signing and callback endpoints for direct uploads to
 * Aliyun OSS. FileUploadUtils handles storage and file work, and AttachRowService looks up
 * attachment records. MinioUtil and AliyunOssUtil read objects from those stores. Upload, download
 * and image preview write straight to the servlet response, while the other endpoints return an R
 * result. Image preview chooses its byte source from the attachment's attachType and copies it to
 * the response in 512-byte chunks.
 */
package com.bellerex.upload.controller;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.upload.domain.Attachment;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("baseUploadController")
@RequestMapping("/rest/upload")
public class UploadController {

    /**
     * 上传工具类
     */
    @Autowired
    FileUploadUtils utils;

    /**
     * Reads objects for attachments whose attachType is "2" during image preview.
     */
    @Autowired
    private MinioUtil minioUtil;

    /**
     * Builds temporary URLs for attachType "3" previews and serves the OSS signing and callback
     * endpoints.
     */
    @Autowired
    private AliyunOssUtil aliyunOssUtil;

    /**
     * Looks up attachment records by id for preview and by owning entity and field for listing.
     */
    @Autowired
    AttachRowService attachRowService;

    /**
     * 文件上传接口
     * @param request
     * @param response
     * @throws Exception
     */
    @RequestMapping(value = "/", method = RequestMethod.POST, name = "附件上传接口")
    public void upload(HttpServletRequest request, HttpServletResponse response) throws Exception {
        //  设置跨域问题
        response.setHeader("Access-Control-Allow-Origin", "*");
        // The CORS headers are set before the body is written, because headers cannot change once
        // the response is committed.
        response.setHeader("Access-Control-Allow-Methods", "POST");
        response.setHeader("Access-Control-Allow-Credentials", "true");
        response.setHeader("Access-Control-Allow-Headers", "Origin, No-Cache, X-Requested-With, If-Modified-Since, Pragma, Last-Modified, Cache-Control, Expires, Content-Type, X-E4M-With");
        // FileUploadUtils parses the request and returns the stored Attachment, and its
        // toJSONString text becomes the raw response body instead of an R wrapper.
        Attachment attach = utils.upload(request);
        // The encoding must be set before getWriter is called, or the writer keeps the default
        // charset and non-ASCII names are mis-encoded.
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(attach.toJSONString());
    }

    /**
     * 删除已上传附件(取消)
     * @param dbid 附件ID
     * @return
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/cancel/{dbid}", name = "删除指定附件")
    public R cancel(@PathVariable String dbid) {
        try {
            // Any exception from the removal is logged and turned into a generic error result
            // instead of propagating.
            utils.cancelFileUpload(dbid);
            return R.SUCCESS();
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("附件删除出现异常！", e);
            return R.ERROR();
        }
    }

    /**
     * 文件下载
     * @param dbid 附件ID
     * @param response
     * @throws Exception
     */
    @RequestMapping(method = RequestMethod.POST, value = "/download/{dbid}", name = "附件下载")
    public void download(@PathVariable String dbid, HttpServletResponse response, HttpServletRequest request) throws Exception {
        utils.download(dbid, response, request);
    }

    /**
     * 文件下载前检查本地文件是否还存在
     * @param dbid
     * @return
     */
    @RequestMapping(method = RequestMethod.GET, value = "/check_download/{dbid}", name = "检查本地附件是否存在")
    public R check_download(@PathVariable String dbid, HttpServletRequest request) {
        // Resolves the web application root on disk, which check uses to locate locally stored
        // files.
        String webPath = request.getSession().getServletContext().getRealPath("/");
        try {
            boolean exsits = utils.check(dbid, webPath);
            if (!exsits) {
                // A missing file and a failed check both answer with code 1001 and differ only in
                // the message.
                return R.ERROR(1001, "文件不存在");
            }
            return R.SUCCESS();
        } catch (Exception e) {
            return R.ERROR(1001, "附件检查出现异常！");
        }
    }


    /**
     * 预览图片
     * @param imgId 图片id
     * @param response
     * @throws Exception
     */
    @RequestMapping(method = RequestMethod.POST, value = "/previewImg/{imgId}", name = "附件图片预览接口")
    public void previewImg(@PathVariable String imgId, HttpServletResponse response, HttpServletRequest request) throws Exception {

        response.setContentType("image/jpeg");
        String webpath = request.getSession().getServletContext().getRealPath("/");
        // Drops the trailing separator of the real path, for example "/srv/app/" becomes
        // "/srv/app", so fileName is appended directly and must begin with its own separator.
        webpath = webpath.substring(0, webpath.length()-1);

        Attachment attch = attachRowService.getAttachmentById(imgId);
        if (attch != null) {
            // 附件类型为本地文件存储
            String type = attch.getAttachType();
            OutputStream os = response.getOutputStream();
            InputStream is = null;
            if ("1".equals(type)) {
                // For local storage, a missing file is logged and the method returns before
                // anything is written.
                if(!Files.exists(Paths.get(webpath+attch.getFileName()))) {
                    LoggerBox.EXCEPTION_LOGGER.record("图片文件不存在!");
                    return;
                }
                is = Files.newInputStream(Paths.get(webpath+attch.getFileName()));
            } else if ("0".equals(type)) {
                // 附件存储类型为数据库存储
                is = new ByteArrayInputStream(attch.getBlobEntity().getAttachContent());
            }else if ("2".equals(type)){
                is = minioUtil.download(attch.getBucketName(),attch.getFileName());
            } else if("3".equals(type)){
                // OSS objects are fetched through a temporary URL for the configured bucket, not
                // the attachment's own bucketName.
                URL url = aliyunOssUtil.getTempURL(aliyunOssUtil.getBucketName(), attch.getFileName());
                is = url.openStream();
            }
            byte[] buff = new byte[512];
            int bytesRead;
            // An attachType outside "0" to "3" leaves is null, so no bytes are copied, but the
            // output stream is still closed.
            if (is != null) {
                try {
                    // Copies until read returns -1, and the finally block closes the source even
                    // if writing to the client fails.
                    while ((bytesRead = is.read(buff)) > 0) {
                        os.write(buff, 0, bytesRead);
                    }
                } finally {
                    is.close();
                }
            }
            if(os!=null){
                os.close();
            }
        }
    }

    /**
     * 根据关联实体信息 和 附件字段名称  获取附件信息集合
     * @param className
     * @param fieldName
     * @param entityId
     * @return
     */
    @RequestMapping(method = RequestMethod.GET, value = "/{className}/{fieldName}/{entityId}", name = "根据业务实体信息获取相关附件")
    public R list_data(@PathVariable String className, @PathVariable String fieldName, @PathVariable String entityId) {
        try {
            List<Attachment> list = attachRowService.getAttachmentList(className, fieldName, entityId);
            Map result = new HashMap();
            List arr = new ArrayList();
            // Appending at arr.size() adds each attachment at the end, so the copy keeps the
            // service's order, and the result is {"data": [...]} wrapped in R.
            list.forEach(att -> {
                arr.add(arr.size(), att);
            });
            result.put("data", arr);
            return R.SUCCESS(result);
        } catch (Exception e) {
            // The error message is the HashMap's toString text holding the status and the
            // exception message, returned with code 500.
            Map jsonObject = new HashMap();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR);
            jsonObject.put("errorMessage", e.getMessage());
            LoggerBox.EXCEPTION_LOGGER.record("附件查询出现异常！", e);
            return R.ERROR(HttpStatus.INTERNAL_SERVER_ERROR.value(), jsonObject.toString());
        }
    }

    /**
     * oss服务端签名直传请求接口
     * @param request
     * @param response
     * @return
     */
    @ResponseBody
    @GetMapping(value = "ossGetSign", name = "oss服务端签名直传请求接口")
    public R ossGetSign(HttpServletRequest request, HttpServletResponse response){
        try {
            // On failure the exception is logged and control falls through to the generic error
            // result below.
            return R.SUCCESS(aliyunOssUtil.ossGetSign(request, response));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("oss回调方法出现异常",e);
        }
        return R.ERROR();
    }

    /**
     * oss服务端签名直传，并设置上传回调接口
     * @param request
     * @param response
     * @return
     */
    @ResponseBody
    @PostMapping(value = "ossCallBack", name = "oss服务端签名直传并设置上传回调接口")
    public R ossCallBack(HttpServletRequest request, HttpServletResponse response) {
        try {
            return R.SUCCESS(aliyunOssUtil.ossCallBack(request, response));
        } catch (Exception e) {
            // The failure result carries code 1001 with a JSON message text whose own code field
            // is "500".
            JSONObject json = new JSONObject();
            json.put("code", "500");
            json.put("msg", "oss回调方法出现异常");
            LoggerBox.EXCEPTION_LOGGER.record("oss回调方法出现异常",e);
            return R.ERROR(1001, json.toString());
        }
    }

}
