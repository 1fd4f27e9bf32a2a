/*
 * Routes node endpoints under /catalog/ics/nodes to ICSService. Nodes are created with an optional
 * parent and looked up by name, id, type or parent, or as roots; images, files and attribute ids
 * are attached to them or removed. Each handler makes one service call and returns its result, so
 * lookups and failures are decided in the service. Several paths pack two values into one segment
 * separated by a comma and rely on Spring's path patterns to split them.
 */
package by.draderio.catalog.controller;

import by.draderio.catalog.exception.ICSException;
import by.draderio.catalog.model.ICSDocument;
import by.draderio.catalog.service.impl.ICSService;
import by.draderio.catalog.service.impl.ImagesService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SecurityRequirement(name= "BearerAuth")
@RestController
@RequestMapping("/catalog/ics/nodes")
public class ICSController {

    private final ICSService icsService;
    private final ImagesService imagesService;

    public ICSController(ICSService icsService, ImagesService imagesService) {
        this.icsService = icsService;
        this.imagesService = imagesService;
    }

    @PostMapping(value = "/init")
    public String init() {
        // Answers with the constant OK and calls no service.
        return "OK";
    }

    @DeleteMapping("/node/removable/name/{name}")
    public void deleteNodeByName(@PathVariable String name) throws ICSException {
        icsService.deleteNodeByName(name);
    }

    @DeleteMapping("/node/removable/id/{id}")
    public void deleteNodeById(@PathVariable String id) throws ICSException {
        icsService.deleteNodeById(id);
    }

    /**
     * full_name and type carry no annotation, so Spring binds them from request parameters of the
     * same names. parent_id, company and img_id become empty strings when they are absent.
     */
    @PostMapping("/node/new")
    public ICSDocument createNode(@RequestParam String name,
                                  String full_name,
                                  int type,
                                  @RequestParam(defaultValue = "") String parent_id,
                                  @RequestParam(defaultValue = "") String company,
                                  @RequestParam (defaultValue = "") String img_id) throws ICSException {
        // The service takes parent_id before type, which is not the order the parameters are
        // declared in here.
        return icsService.createNode(name,full_name,parent_id,type,company,img_id);
    }

    /**
     * Both ids share one path segment, so /node/image/added/n1,i7 gives node_id n1 and image_id
     * i7.
     */
    @PostMapping("/node/image/added/{node_id},{image_id}")
    public ICSDocument addImageForNode(@PathVariable String node_id, @PathVariable String image_id) throws ICSException{
        return icsService.addImage(node_id,image_id);
    }

    @PostMapping("/node/file/added/{node_id},{file_id}")
    public ICSDocument addFileForNode(@PathVariable String node_id, @PathVariable String file_id) throws ICSException{
        return icsService.addFile(node_id,file_id);
    }

    /**
     * node_id is limited to characters other than a comma, so it stops at the first comma. The
     * rest is converted to an array split on commas: /node/attributes/added/n1,a,b gives node_id
     * n1 and attributes_id [a, b].
     */
    @PostMapping("/node/attributes/added/{node_id:[^,]+},{attributes_id}")
    public ICSDocument addAttributesForNode(@PathVariable String node_id,@PathVariable String[] attributes_id) throws ICSException{
        return icsService.addAttributes(node_id,attributes_id);
    }

    /**
     * Uses the same comma split as addAttributesForNode to pick the attribute ids to drop.
     */
    @DeleteMapping("/node/attributes/removable/{node_id:[^,]+},{attributes_id}")
    public ICSDocument removeAttributesForNode(@PathVariable String node_id, @PathVariable String[] attributes_id) throws ICSException{
        return icsService.removeAttributes(node_id, attributes_id);
    }

    @DeleteMapping("/node/image/removable/{id}")
    public ICSDocument removeImage(@PathVariable String id) throws ICSException{
        // Only one id is given, and it is passed straight to removeImage.
        return icsService.removeImage(id);
    }

    @DeleteMapping("/node/file/removable/{id}")
    public ICSDocument removeFile(@PathVariable String id) throws ICSException{
        return icsService.removeFile(id);
    }

    @GetMapping("/node/name/{name}")
    public ICSDocument getNode(@PathVariable String name) {
        // Returns a single node for the name, while getNodes below returns a list for the same
        // kind of name lookup.
        return icsService.getNodeByName(name);
    }

    @GetMapping("/nodes/name/{name}")
    public List<ICSDocument> getNodes(@PathVariable String name) {
        return icsService.getNodesByName(name);
    }

    @GetMapping("/nodes/root")
    public List<ICSDocument> getRootNodes() {
        // Takes no input; which nodes count as roots is decided in the service.
        return icsService.getRootNodes();
    }

    @GetMapping("/nodes/child/{id}")
    public List<ICSDocument> getChildNodes(@PathVariable String id) {
        return icsService.getChildNodes(id);
    }

    @GetMapping("/nodes/type/{type}")
    public List<ICSDocument> getNodesByType(@PathVariable String type) {
        // The type arrives here as a string, although createNode takes it as an int.
        return icsService.getNodesByType(type);
    }


    //GetById
    @GetMapping("/node/id/{id}")
    public ICSDocument getICSById(@PathVariable String id) {

        return icsService.findById(id);
    }

    //getCompanyAllAttributes
    @GetMapping("/company-all-attributes/{name}")
    public List<ICSDocument> getCompanyAllAttributes(@PathVariable String name)
    {
        return icsService.getCompanyAllAttributes(name);
    }
    //getAllAttributes
    @GetMapping("/node/attributes/all")
    public List<ICSDocument> getAllAttributes() {
        return icsService.getAllAttributes();
    }

    //getNodeAttributes
    @GetMapping("/node/attributes/id/{id}")
    public List<ICSDocument> getNodeIdAttributes(@PathVariable String id) throws ICSException{
        return icsService.getNodeIdAttributes(id);
    }

    //getNodeAllAttributes
    @GetMapping("/node/attributes/all/{id}")
    public List<ICSDocument> getNodeIdAllAttributes(@PathVariable String id) throws ICSException{
        return icsService.getNodeIdAllAttributes(id);
    }


    //getFileIdFromNode
    @GetMapping("/node/fileId/{id}")
    public String getNodeFileId(@PathVariable String id) throws ICSException{
        return icsService.getFileID(id);
    }

    //getImageIdFromNode
    @GetMapping("/node/ImageId/{id}")
    public String getNodeImageId(@PathVariable String id) throws ICSException{
        return icsService.getImageID(id);
    }


}
